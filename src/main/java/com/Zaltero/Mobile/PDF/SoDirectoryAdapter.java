/*
 * Adapter whose row count comes from an internal string list that starts empty. It builds the
 * views for a row, a folder icon and a name label, through helper methods and a Holder.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.android.R;

import java.util.ArrayList;

public class SoDirectoryAdapter extends BaseAdapter{
    private final Context context;
    private final ArrayList<String> lsit = new ArrayList<String>();
    public SoDirectoryAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count is the size of lsit, which is 0 until strings are added.
        return lsit == null ? 0 : lsit.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(null == convertView){
            Holder holder = new Holder();
            LinearLayout rootView = new LinearLayout(context);
            rootView.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            holder.icon = newIconView();
            holder.name = newNameTextView();
        }
        return null;
    }
    
    /**
     * Creates a wrap-content image showing the folder drawable, centred without scaling.
     */
    private ImageView newIconView() {
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        icon.setImageResource(R.drawable.folder_image);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        return icon;
    }

    /**
     * Creates a wrap-content label with its text centred vertically.
     */
    private TextView newNameTextView() {
        TextView name = new TextView(context);
        name.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        name.setGravity(Gravity.CENTER_VERTICAL);
        return name;
    }
    
    /**
     * Groups the icon and name views that make up one row.
     */
    static class Holder{
        ImageView icon;
        TextView name;
    }
}
