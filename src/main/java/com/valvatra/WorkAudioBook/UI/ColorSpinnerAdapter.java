/*
 * Supplies a spinner with one row per label, each row showing the label text beside a swatch
 * filled with the color at the same index. Closed rows and drop-down rows go through one binding
 * routine and differ only in layout and view ids. Each inflated row keeps its two text views in a
 * tag holder, so recycled rows skip the lookups. The labels and colors arrays must be parallel,
 * and the count comes from labels alone.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;

public class ColorSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] labels;
    private int[] colors;

    private static class ViewHolder {
        private TextView nameView;
        private TextView colorView;
    }

    public ColorSpinnerAdapter(Activity parent, String[] labels, int[] colors) {
        inflater = parent.getLayoutInflater();
        this.labels = labels;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, R.layout.color_spinner_selected_item, R.id.ColorSpinner_selectedItem_tvName, R.id.ColorSpinner_selectedItem_tvColor);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, R.layout.color_spinner_dropdown_item, R.id.ColorSpinner_dropdownItem_tvName, R.id.ColorSpinner_dropdownItem_tvColor);
    }

    private View bindView(int position, View convertView, int layout, int nameId, int colorId) {
        ViewHolder holder;
        View myView = convertView;
        // A null convertView means there is no recycled row, so only then is the layout inflated
        // and its two views looked up once.
        if (myView == null) {
            myView = inflater.inflate(layout, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) myView.findViewById(nameId);
            holder.colorView = (TextView) myView.findViewById(colorId);
            myView.setTag(holder);
        } else {
            holder = (ViewHolder) myView.getTag();
        }

        holder.nameView.setText(labels[position]);
        holder.colorView.setBackgroundColor(colors[position]);
        return myView;
    }
}
