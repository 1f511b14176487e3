package moc.Demomodule.pathpicker;

/**
 * One entry of the path picker list: the file's name and full path.
 */
public class FolderItem {
    private String name;
    private String path;

    public FolderItem() {
    }

    public FolderItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
