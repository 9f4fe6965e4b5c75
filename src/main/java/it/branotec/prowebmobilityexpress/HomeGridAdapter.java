/*
 * Binds a list of DrawerItem entries to grid cells, each showing an icon and a title. getView
 * inflates home_grid_item only when no recycled view is passed in. It stores the two child views
 * in a Holder kept as the view's tag, so reused cells skip the findViewById lookups.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeGridAdapter extends ArrayAdapter<DrawerItem> {
    private ArrayList<DrawerItem> items;
    private Context con;

    public HomeGridAdapter(Context context, int textViewResourceId, ArrayList<DrawerItem> drawerItems) {
        super(context, textViewResourceId, drawerItems);
        con = context;
        // getView reads rows from this reference, which is the same list passed to the
        // ArrayAdapter superclass.
        items = drawerItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder = null;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) con
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.home_grid_item, parent,
                    false);
            mHolder = new Holder();
            mHolder.title = convertView.findViewById(R.id.grid_item_label);
            mHolder.icon = convertView.findViewById(R.id.grid_item_imageview);
            convertView.setTag(mHolder);
        } else {
            // A recycled view always comes from the inflate branch above, so its tag already holds
            // a Holder.
            mHolder = (Holder) convertView.getTag();
        }

        DrawerItem row = items.get(position);

        // getIcon() must return a drawable resource id, because it goes straight to
        // setImageResource.
        mHolder.icon.setImageResource(row.getIcon());
        mHolder.title.setText(row.getTitle());

        return convertView;
    }

    private class Holder {
        TextView title;
        ImageView icon;
    }
}
