/*
 * Lets the user browse storage folders and store a chosen folder path in shared preferences.
 * onCreate calls initViews, which binds the views and starts currentPath at the external storage
 * root, then setupListeners, which shows that root and wires the buttons. currentPath, folderItems
 * and storageMode are shared by all handlers: a list tap moves currentPath down a level, back
 * moves it up, the storage menu jumps between the internal root and a volume under /storage, and
 * select saves the path. Each listing is sorted newest first and hides plain files and names
 * starting with a dot.
 */
package moc.Demomodule.pathpicker;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PathPickerActivity extends AppCompatActivity {

    ImageView backButton;
    FolderAdapter folderAdapter;
    ListView folderList;
    ArrayList<FolderItem> folderItems;
    TextView pathView;
    ImageView newFolderButton;
    TextView selectView;
    /**
     * Scratch holder reused for every FolderItem built while listing; only folderItems keeps the
     * entries.
     */
    FolderItem currentItem;
    FileSorter fileSorter;
    /**
     * Path the user has moved to; every listing, the path text and the value saved by select all
     * derive from it.
     */
    String currentPath;
    String storageRoot;
    String newFolderName;
    String parentPath;
    /**
     * Shared scratch for turning a path into the text shown in pathView.
     */
    String[] pathSegments;
    StringBuilder pathBuilder;
    ImageView storageButton;
    /**
     * Either "internal" or "sdcard"; only the back button reads it, to decide whether self and
     * emulated are also hidden.
     */
    String storageMode = "internal";

    /**
     * Shows a dialog prefilled with an unused folder name; create makes that folder inside
     * currentPath and relists currentPath. The new-folder button is turned back to 0 degrees on
     * create and again on any dismissal.
     */
    private void showNewFolderDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        View dialogView=getLayoutInflater().inflate(R.layout.new_folder_dialog,null);
        builder.setView(dialogView);


        String suggestedName="New Folder";
        final EditText nameField=(EditText)dialogView.findViewById(R.id.et_addName);

        // Pick the first "New Folder", "New Folder1", ... name that does not exist yet
        for (int i=0;i<100;i++) {
            // Index 0 checks the bare name, which suggestedName already holds, so only the break
            // is needed. Example: if New Folder and New Folder1 exist, i=1 is taken, i=2 is free
            // and the field shows New Folder2.
            if(i==0)
            {

                File file=new File(currentPath+"/"+"New Folder");
                if(!file.exists()){
                    break;
                }
            }
            else{
                File file=new File(currentPath+"/"+"New Folder"+i);

                if(!file.exists()){

                    suggestedName="New Folder"+i;
                    break;
                }
            }
        }

        // If all 100 candidates exist, suggestedName stays "New Folder", and create then reports
        // that the folder already exists.
        nameField.setText(suggestedName);

        builder.setPositiveButton("create", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                newFolderButton.setRotation(0);
                newFolderName=nameField.getText().toString();
                String fullPath=currentPath+"/"+newFolderName;
                // An empty name gets a toast and the list is not refreshed.
                if(newFolderName.equals(""))
                {
                    Toast.makeText(PathPickerActivity.this,"Enter Folder name",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    File file=new File(fullPath);
                    if(!file.exists())
                    {
                        try{
                            // mkdir creates only the last part of the path, so a name with a slash
                            // works only when its parent folders already exist; a false result is
                            // reported without a reason.
                            boolean created=file.mkdir();
                            if(created)
                            {
                                Toast.makeText(PathPickerActivity.this,newFolderName+" : is Created. ",Toast.LENGTH_SHORT).show();

                            }
                            else
                            {
                                Toast.makeText(PathPickerActivity.this,"Not Created.",Toast.LENGTH_SHORT).show();

                            }

                        } catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        Toast.makeText(PathPickerActivity.this,"Folder is already exist",Toast.LENGTH_SHORT).show();
                    }

                    // The list is rebuilt whatever the create outcome, so a newly made folder
                    // shows at once.
                    File folder=new File(currentPath);

                    File[] files=folder.listFiles();
                    folderItems=new ArrayList<>();
                    fileSorter.sortByModified(files);

                    // A folder that cannot be listed gives null and shows as empty.
                    for(int i=0;files!=null && i<files.length;i++)
                    {
                        FolderItem item=new FolderItem(files[i].getName(), files[i].getPath());
                        if(!(files[i].getName().startsWith(".")==true) && !(files[i].isFile()==true))
                        {
                            folderItems.add(item);
                        }
                    }

                    // A new adapter is set instead of notifying the old one, because folderItems
                    // now refers to a new list that the old adapter does not hold.
                    folderAdapter=new FolderAdapter(PathPickerActivity.this,folderItems);
                    folderList.setAdapter(folderAdapter);
                }
            }
        });

        builder.setNegativeButton("cancel", null);

        AlertDialog newFolderDialog=builder.create();
        newFolderDialog.show();
        newFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                newFolderButton.setRotation(0);
            }
        });


    }
    /**
     * Lists the external storage root and shows its folders, then sets the path text from
     * currentPath, which both callers set to that same root beforehand.
     */
    private void loadExternalFolders()
    {
        folderItems=new ArrayList<FolderItem>();
        storageRoot  = Environment.getExternalStorageDirectory().getAbsolutePath();

        File folder=new File(storageRoot);

        File[] files=folder.listFiles();
        fileSorter.sortByModified(files);
        for(int i=0;i<files.length;i++)
        {
            currentItem=new FolderItem(files[i].getName(), files[i].getPath());

            if(!files[i].getName().startsWith(".") && !files[i].isFile())
            {
                folderItems.add(currentItem);
            }
        }
        folderAdapter=new FolderAdapter(PathPickerActivity.this,folderItems);
        folderList.setAdapter(folderAdapter);

        try {
            // Segment 0 is the empty string before the leading slash, so the loop starts at 1.
            // Example: /storage/emulated/0 splits to "", storage, emulated, 0 and is shown as
            // storage/emulated/0/.
            pathSegments = currentPath.split("/");
            pathBuilder = new StringBuilder();
            for (int i = 1; i < pathSegments.length; i++) {
                pathBuilder.append(pathSegments[i] + "/");
            }
        }

        catch(Exception t)
        {
            t.printStackTrace();
        }
        pathView.setText(pathBuilder);

    }


    /**
     * Switches to another volume: lists /storage, drops self and emulated, makes the first folder
     * left after the newest-first sort the new currentPath, and shows that folder's subfolders. It
     * expects at least one such folder, as it reads entry 0 directly.
     */
    private void loadSdCardFolders()
    {
        storageRoot  = "/storage";

        folderItems=new ArrayList();

        File folder=new File(storageRoot);

        File[] files=folder.listFiles();

        fileSorter.sortByModified(files);

        for(int i=0;i<files.length;i++)
        {
            currentItem=new FolderItem(files[i].getName(), files[i].getPath());

            // self and emulated are skipped so that only the other volume folders remain to choose
            // from.
            if(!(files[i].getName().startsWith(".")) &&
                    !(files[i].isFile()) && // Show only folders
                    !(files[i].getName().equals("self")) &&
                    !(files[i].getName().equals("emulated"))
                    )
            {
                folderItems.add(currentItem);
            }
        }
        String path= folderItems.get(0).getPath();
        currentPath = path;
        pathSegments = currentPath.split("/");
        pathBuilder = new StringBuilder();

        for (int i = 1; i < pathSegments.length; i++) {
            pathBuilder.append(pathSegments[i] + "/");
        }

        pathView.setText(pathBuilder);

        // Plain files were filtered out above, so the chosen volume is normally a folder and the
        // else branch runs; the file branch only turns off touch focus on the list.
        if(new File(currentPath).isFile())
        {
            folderList.setFocusableInTouchMode(false);
        }
        else { //Otherwise only show folders.

            File volumeFolder = new File(path);

            File[] volumeFiles = volumeFolder.listFiles();

            fileSorter.sortByModified(volumeFiles);
            folderItems = new ArrayList<FolderItem>();
            for (int i = 0; volumeFiles != null && i < volumeFiles.length; i++) {
                currentItem = new FolderItem(volumeFiles[i].getName(), volumeFiles[i].getPath());

                if (!(volumeFiles[i].getName().startsWith(".")) && !(volumeFiles[i].isFile())) {
                    folderItems.add(currentItem);
                }

            }

            folderAdapter = new FolderAdapter(PathPickerActivity.this, folderItems);
            folderList.setAdapter(folderAdapter);
        }

        try
        {
            pathSegments = currentPath.split("/");
            pathBuilder = new StringBuilder();
            for (int i = 1; i < pathSegments.length; i++) {
                pathBuilder.append(pathSegments[i] + "/");
            }
        }
        catch(Exception t)
        {
            t.printStackTrace();
        }

        pathView.setText(pathBuilder);
    }

    /**
     * Must run before setupListeners: it binds the views, creates the sorter that every listing
     * uses, and sets currentPath, which the first listing reads for its path text.
     */
    public void initViews()
    {
        /******** Initialize all Views *********/

        backButton=(ImageView)findViewById(R.id._back);
        newFolderButton=(ImageView)findViewById(R.id.iv_new);
        selectView=(TextView)findViewById(R.id._select);
        folderList=(ListView)findViewById(R.id.fold_list);
        pathView=(TextView)findViewById(R.id.tv_path);
        storageButton = (ImageView)findViewById(R.id.iv_change_storage);


        folderItems=new ArrayList<FolderItem>();
        currentItem=new FolderItem();
        fileSorter = new FileSorter(this);
        currentPath  = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Shows the first listing, decides whether the storage switch button appears, and attaches the
     * handlers for the storage menu, new folder, list taps, back and select.
     */
    public void setupListeners()
    {
        loadExternalFolders();

        File f = new File("/storage/sdcard1");
        // Up to API level 21 a second volume is detected only by /storage/sdcard1 existing; on
        // later levels any folder under /storage other than self, emulated and dot names counts.
        // Example: a /storage holding emulated, self and one card folder shows the button.
        if(Build.VERSION.SDK_INT <=21) {
            if (f.exists()) {
                storageButton.setVisibility(View.VISIBLE);
            } else
                storageButton.setVisibility(View.GONE);
        }
        else{
            storageRoot  = "/storage";

            // Only the size of this list is used; the list on screen is left as
            // loadExternalFolders set it.
            ArrayList<FolderItem> otherVolumes=new ArrayList();

            File folder=new File(storageRoot);

            File[] files=folder.listFiles();

            fileSorter.sortByModified(files);

            for(int i=0;i<files.length;i++)
            {
                currentItem=new FolderItem(files[i].getName(), files[i].getPath());

                if(!(files[i].getName().startsWith(".")) &&
                        !(files[i].isFile()) && // Show only folders
                        !(files[i].getName().equals("self")) &&
                        !(files[i].getName().equals("emulated"))
                        )
                {
                    otherVolumes.add(currentItem);
                }
            }
            if(otherVolumes.size() != 0) {
                storageButton.setVisibility(View.VISIBLE);
            }

            else
                storageButton.setVisibility(View.GONE);

        }

        storageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu=new PopupMenu(PathPickerActivity.this,v);
                        popupMenu.getMenuInflater().inflate(R.menu.storage_path,popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id=item.getItemId();
                                // Each choice reloads from its own root; storageMode is set
                                // afterwards and only changes how the back button filters.
                                if(id == R.id.menu_sdcard)
                                 {
                                     loadSdCardFolders();
                                     storageMode = "sdcard";
                                 }
                                else if(id == R.id.menu_internal)
                                {
                                    // currentPath is reset first because loadExternalFolders
                                    // builds its path text from currentPath.
                                    currentPath  = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    loadExternalFolders();
                                    storageMode = "internal";
                                }
                                return true;
                            }
                        });

                    }
                }
        );

        /******** New Folder OnClick Listener *********/
        newFolderButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {

                        // The button stays rotated by 135 degrees while the dialog is open; the
                        // dialog's create and dismiss handlers turn it back.
                        newFolderButton.setRotation(135);
                        showNewFolderDialog();
                    }
                });

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes folderItems, which must be the same list the current
                // adapter shows; each listing replaces both together.
                String path= folderItems.get(position).getPath();
                currentPath = path;
                pathSegments = currentPath.split("/");
                pathBuilder = new StringBuilder();

                for (int i = 1; i < pathSegments.length; i++) {
                    pathBuilder.append(pathSegments[i] + "/");
                }
                pathView.setText(pathBuilder);

                // Listings hide plain files, so in practice this is the folder case: its
                // subfolders replace the list and currentPath now points into it.
                if(new File(currentPath).isFile())
                {
                    folderList.setFocusableInTouchMode(false);
                }
                else { //Otherwise only show folders.
                    File folder = new File(path);

                    // Newest first, as every other listing.
                    File[] files = folder.listFiles();
                    fileSorter.sortByModified(files);
                    folderItems = new ArrayList<FolderItem>();
                    // A folder that cannot be listed gives null and shows as empty.
                    for (int i = 0; files != null && i < files.length; i++) {
                        currentItem = new FolderItem(files[i].getName(), files[i].getPath());

                        if (!(files[i].getName().startsWith(".")) && !(files[i].isFile())) {
                            folderItems.add(currentItem);
                        }
                    }
                    folderAdapter = new FolderAdapter(PathPickerActivity.this, folderItems);
                    folderList.setAdapter(folderAdapter);
                }
            }
        });

        /******** Back button: go up one folder, or leave when there is none *********/
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {



                        try
                        {
                            // Cuts at the last slash. Example: /storage/emulated/0/DCIM gives
                            // /storage/emulated/0, and /storage gives the empty string. If
                            // currentPath has no slash, substring throws and is caught, leaving
                            // parentPath and the path text as they were.
                            parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));

                            pathSegments = parentPath.split("/");
                            pathBuilder = new StringBuilder();

                            for (int i = 1; i < pathSegments.length; i++) {
                                pathBuilder.append(pathSegments[i] + "/");
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        pathView.setText(pathBuilder);

                        // A parent that still contains a slash is listed and becomes currentPath.
                        // An empty parent, as from /storage, skips both branches and leaves the
                        // activity via onBackPressed; a non-empty parent without a slash does
                        // nothing.
                        if(parentPath.contains("/"))
                        {
                            try
                            {
                                File folder=new File(parentPath);
                                File[] files=folder.listFiles();
                                folderItems=new ArrayList<FolderItem>();
                                fileSorter.sortByModified(files);
                                for(int i=0;i<files.length;i++)
                                {
                                    currentItem=new FolderItem(files[i].getName(), files[i].getPath());
                                    // In sdcard mode self and emulated are hidden too, matching
                                    // the volume list that loadSdCardFolders builds.
                                    if(storageMode.equals("internal")) {
                                        if (!(files[i].getName().startsWith(".")) && !(files[i].isFile())) {

                                            folderItems.add(currentItem);
                                        }
                                    }
                                    else
                                    {
                                        if (!(files[i].getName().startsWith(".")) && !(files[i].isFile()) && !(files[i].getName().equals("self")) && !(files[i].getName().equals("emulated"))) {

                                            folderItems.add(currentItem);
                                        }
                                    }
                                }
                                folderAdapter=new FolderAdapter(PathPickerActivity.this,folderItems);
                                folderList.setAdapter(folderAdapter);

                                // currentPath moves up only after the listing succeeds; when
                                // listFiles returns null, files.length throws, the catch runs and
                                // control falls through to onBackPressed.
                                currentPath = parentPath;
                                return;
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else if(!parentPath.equals(""))
                        {
                            return;
                        }

                        PathPickerActivity.this.onBackPressed();


                    }
                });

        /******** OnClick Stored Value in SharedPreferences *********/
        selectView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Select stores a folder: for a file the part before the last slash is
                        // saved, otherwise currentPath itself, and the toast echoes the saved
                        // value before the activity closes. Example:
                        // /storage/emulated/0/DCIM/a.jpg saves /storage/emulated/0/DCIM.
                        if(new File(currentPath).isFile())
                        {
                            int index = currentPath.lastIndexOf("/");
                            StoragePathPrefs.saveStoragePath(PathPickerActivity.this, currentPath.substring(0, index));
                            Toast.makeText(PathPickerActivity.this,""+currentPath.substring(0, index),Toast.LENGTH_SHORT).show();

                        }
                        else {
                            StoragePathPrefs.saveStoragePath(PathPickerActivity.this, currentPath);

                            Toast.makeText(PathPickerActivity.this,""+currentPath,Toast.LENGTH_SHORT).show();
                        }
                        PathPickerActivity.this.onBackPressed();
                    }
                });



    }
    /**
     * Sets the layout and full-screen flag first, since initViews looks up views in that layout
     * and setupListeners needs those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_picker);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
        setupListeners();
    }



}
