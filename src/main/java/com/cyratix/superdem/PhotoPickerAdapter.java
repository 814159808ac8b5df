/*
 * Shows the host activity's visiblePhotos as a grid of square thumbnails and lets the user pick up
 * to maxSelection of them. The selection is held in this adapter as a list of photo Uris, not in
 * the views, so each bind sets a recycled cell's checkbox from that list. A tap toggles a photo
 * and a long press asks the activity to show the photo at that position. Every toggle or clear
 * rewrites the count on the activity's bottom bar. The context must be a
 * PhotoCustomPickerActivity, since the item count, photo data, menu bars and preview are all
 * reached through casts to it.
 */
package com.cyratix.superdem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PhotoPickerAdapter extends RecyclerView.Adapter<PhotoPickerAdapter.PhotoViewHolder> {
    private List<Uri> selectedUris = new ArrayList<>();
    int columnCount = 3;
    private int maxSelection = 25;
    private Context context;


    public PhotoPickerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Unchecks and removes a photo that is already checked. Otherwise it adds the photo only while
     * fewer than maxSelection are chosen, and at the limit shows a toast instead. The count text
     * is updated in all three cases, including the refused one.
     */
    private void toggleSelection(final PhotoViewHolder holder, final Uri uri, View v) {
        if (holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(false);
            selectedUris.remove(uri);
        } else if (selectedUris.size() >= maxSelection) {
            String prompt = "選択できる写真は" + String.format(Locale.US, "%s", maxSelection) + "個までです";
            Toast toast = Toast.makeText(context, prompt, Toast.LENGTH_SHORT);
            // The toast sits at the top centre, pushed down by three menu-bar heights.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, ((PhotoCustomPickerActivity)context).menuBar.getHeight() * 3);
            toast.show();
        } else {
            holder.checkBox.setChecked(true);
            selectedUris.add(uri);
        }
        ((PhotoCustomPickerActivity)context).menuBottomBar.setMenuInfoText(String.format(Locale.US, "%d", selectedUris.size()) + "個選択");
    }

    public void clearSelection() {
        selectedUris.clear();
        ((PhotoCustomPickerActivity)context).menuBottomBar.setMenuInfoText(String.format(Locale.US, "%d", selectedUris.size()) + "個選択");
    }

    public List<Uri> getSelectedUris() {
        // Returns the live list, not a copy, so later toggles show through to whoever holds it.
        return selectedUris;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();
        Uri uri = ((PhotoCustomPickerActivity) context).visiblePhotos.get(adapterPosition).uri;
        Date date = ((PhotoCustomPickerActivity) context).visiblePhotos.get(adapterPosition).date;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        // Cells are square and split the screen width evenly. On a 1080-pixel-wide screen with 3
        // columns, each cell is 360 pixels and the checkbox 72.
        params.width = screenWidth / columnCount;
        params.height = screenWidth / columnCount;
        holder.thumbnail.setLayoutParams(params);
        ViewGroup.LayoutParams checkBoxParams = holder.checkBox.getLayoutParams();
        checkBoxParams.width = params.width / 5;
        checkBoxParams.height = params.width / 5;
        holder.checkBox.setLayoutParams(checkBoxParams);

        Glide.with(context)
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.baseline_sync_24)
                .into(holder.thumbnail);

        // The checkbox is set from selectedUris because the holder may have last shown a different
        // photo.
        holder.checkBox.setChecked(selectedUris.contains(uri));

        holder.itemView.setOnClickListener(v -> toggleSelection(holder, uri, v));
        // The long-press handler keeps the position that was read at bind time.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((PhotoCustomPickerActivity) context).showPhotoAt(adapterPosition);
                return true;
            }
        });


        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        // Both years are formatted in the device's time zone. A photo from the current year shows
        // as MM/dd HH:mm, and any other as yyyy/MM/dd HH:mm.
        String todayYear = sdf.format(new Date());
        String dateYear = sdf.format(date);
        if (dateYear.equals(todayYear)) {
            sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        } else {
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        }
        sdf.setTimeZone(TimeZone.getDefault());
        holder.dateView.setText(sdf.format(date));
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photocustompickerimageitem_layout, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return ((PhotoCustomPickerActivity) context).visiblePhotos.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        CheckBox checkBox;
        TextView dateView;
        public PhotoViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.image_view);
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
            dateView = (TextView) view.findViewById(R.id.date_view);
        }
    }
}
