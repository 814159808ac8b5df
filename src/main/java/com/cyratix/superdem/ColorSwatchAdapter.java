/*
 * Supplies list rows that each show a label beside a gray swatch, taken from two parallel arrays
 * of labels and shade values. Rows are recycled through a view holder kept in the view's tag. The
 * row count comes from the labels array alone.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorSwatchAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int rowLayout;
    private String[] labels;
    /**
     * One shade value per label, indexed the same way as labels, so it needs at least
     * labels.length entries.
     */
    private int[] colors;

    ColorSwatchAdapter(Context context, int _rowLayout, String[] _labels, int[] _colors) {
        inflater = LayoutInflater.from(context);
        rowLayout = _rowLayout;
        labels = _labels;
        colors = _colors;
    }

    @Override
    public int getCount() {
        return  labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a label or a color.
        return  position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // Reuses ColorSpinnerAdapter's holder, so the row layout needs views with the ids ColorView
        // and TextView.
        ColorSpinnerAdapter.ColorViewHolder holder = null;
        // A row is inflated only when there is nothing to recycle. The holder saves repeated
        // findViewById calls on reused rows.
        if (convertView == null) {
            result = inflater.inflate(rowLayout, null);

            holder = new ColorSpinnerAdapter.ColorViewHolder();
            holder.colorView = result.findViewById(R.id.ColorView);
            holder.labelView = result.findViewById(R.id.TextView);

            result.setTag(holder);
        } else {
            result = convertView;
            holder = (ColorSpinnerAdapter.ColorViewHolder) result.getTag();
        }
        // Inverts the value into an opaque gray on all three channels: 0 becomes white
        // (255,255,255) and 255 becomes black.
        int argb = Color.argb(255, 255-colors[position], 255-colors[position], 255-colors[position]);
        holder.colorView.setBackgroundColor(argb);
        holder.labelView.setText(labels[position]);
        return result;
    }
}
