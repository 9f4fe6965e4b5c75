package it.branotec.prowebmobilityexpress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter over an InnerDb list: each row shows the item's description, in the closed
 * spinner and in its drop-down. The null item of an empty table shows blank; where the list starts
 * with a placeholder row, position 0 shows the placeholder text, as nothing is chosen there.
 */
public abstract class DescrizioneAdapter<T> extends ArrayAdapter<T> {

    private int resource;
    private String placeholder;

    public DescrizioneAdapter(Context context, int resource, ArrayList<T> items, String placeholder) {
        super(context, resource, items);
        this.resource = resource;
        this.placeholder = placeholder;
    }

    protected abstract String getDescrizione(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false));
        T item = getItem(position);
        view.setText(item == null ? "" : (position == 0 && placeholder != null) ? placeholder : getDescrizione(item));
        return view;
    }
}
