/*
 * Feeds a ListView one row per FolderItem, showing the item's name and an icon picked by checking
 * on disk whether its path is a directory or a plain file.
 */
package moc.Demomodule.pathpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter
{

    private LayoutInflater inflater;
    private ArrayList<FolderItem> items;

    public FolderAdapter(Context context,ArrayList<FolderItem> items)
    {
        // The list is held by reference, not copied, so the adapter always reads the caller's
        // current contents.
        this.items=items;
        inflater=LayoutInflater.from(context);

    }
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call rather than reusing convertView, and each call checks
        // the file system again to pick the icon.
        convertView=inflater.inflate(R.layout.single_raw, null);
        TextView text=(TextView)convertView.findViewById(R.id.fname);
        ImageView img=(ImageView)convertView.findViewById(R.id.imgview);
        File file=new File(items.get(position).getPath());

        text.setText(items.get(position).getName());



        if(file.isDirectory())
        {
            img.setImageResource(R.drawable.vec_folder);
        }
        else if(file.isFile())
        {
            img.setImageResource(R.drawable.vac_back_select);
        }

        return convertView;
    }


}
