/*
 * Shows one palette entry per spinner row: a swatch filled with an opaque color built from an RGB
 * triple, with the entry's label beside it. The labels array sets the row count, and getView reads
 * the colors array at the same position. So colors needs at least as many rows as labels, each
 * with three components. Recycled rows reuse a holder kept in the view's tag instead of looking
 * their child views up again.
 */
package com.cyratix.superdem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ColorSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int layoutResId;
    private String[] labels;
    private int[][] colors;


    /**
     * Both arrays are kept as the given references, not copied.
     */
    ColorSpinnerAdapter(Context context, int layoutResId, String[] paletteLabels , int[][] paletteColors) {
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.labels = paletteLabels;
        this.colors = paletteColors;
    }

    @Override
    public int getCount() {
        return this.labels.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the position, boxed as an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new ColorViewHolder();
            holder.colorView  = convertView.findViewById(R.id.ColorView);
            holder.labelView = convertView.findViewById(R.id.TextView);
            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder)convertView.getTag();
        }
        // Alpha is fixed at 255, so every swatch draws opaque; the three components are passed to
        // Color.argb as they are, in the order red, green, blue.
        int color = Color.argb(255, this.colors[position][0], this.colors[position][1], this.colors[position][2]);
        holder.colorView.setBackgroundColor(color);
        holder.labelView.setText(this.labels[position]);
        return convertView;
    }

    static class ColorViewHolder {
        View colorView;
        TextView labelView;
    }
}
