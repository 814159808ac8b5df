/*
 * Shows a horizontal strip of photo tiles built from photoEntries, an array of name/time links.
 * Every change to the array is followed by listener.onTilesUpdated and refreshViews. refreshViews
 * rebuilds one cell per entry and posts an ImageLoadTask per cell to a background HandlerThread;
 * the results reach the UI through ImageLoadUiUpdate. Tapping a tile or calling moveBy loads a
 * full photo on the calling thread and hands it to the listener, while a separate container's
 * visibility follows the screen size and the shown and ready flags.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class SmartPhotoView extends LinearLayout {
    /**
     * Must be set through setListener before any add, unlink, select or move, because those call
     * it without a null check.
     */
    TileLoadListener listener = null;
    Context context = null;
    /**
     * Read only in updateVisibility; the container is made visible there only when both ready and
     * shown are true.
     */
    boolean ready = false;
    boolean shown = false;

    /**
     * While null, the visibility and animation methods do nothing. rebuildViews reads its height
     * once photoEntries is set, so it must be assigned by then.
     */
    LinearLayout container=null;
    /**
     * updateVisibility clears this when the screen is too small for the container; while it is
     * false, setTitlesShown and updateTitleVisibility never make the container visible.
     */
    boolean visibleAllowed=true;
    /**
     * Must be non-null before the add, move and select methods run, since they read its length
     * directly; rebuildViews simply returns while it is null.
     */
    PhotoLink[] photoEntries = null;
    /**
     * Passed with onTilesUpdated and read as a waypoint index by AddNearbyPhotosAction; nothing in
     * this class changes it.
     */
    int selectedPosition = 0;
    private int currentIndex = 0; // 現在選択されている画像のインデックス

    private Animation inAnimation = null;
    private Animation outAnimation = null;
    /**
     * titleViews and imageButtons hold one view per entry in entry order, so index i in each list
     * matches photoEntries[i]; ImageLoadUiUpdate relies on this.
     */
    ArrayList<TextView> titleViews = new ArrayList<TextView>();
    ArrayList<ImageButton> imageButtons = new ArrayList<ImageButton>();

    /**
     * Looks up the file path of a documents-provider image URI. It treats the part after the colon
     * in the document id as a MediaStore row id and reads that row's DATA column. Any failure,
     * including an id with no colon or an empty cursor, returns null.
     */
    String getPathFromUri(Uri uri) {
        try {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");

            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String selection = "_id=?";
            String[] selectionArgs = new String[] {split[1]};

            ContentResolver resolver = ((Activity)context).getContentResolver();
            String[] projection = new String[] {MediaStore.Images.Media.DATA};
            Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                    String path = cursor.getString(columnIndex);
                    return path;
                } finally {
                    // Closing in finally happens even when reading throws, before the outer catch
                    // turns the error into null.
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Appends the URIs in the intent's "selectedImageUris" list to the existing entries. Each new
     * entry's time is the image date in milliseconds, or 0 when no date can be read. A null intent
     * changes nothing, and duplicates are kept.
     */
    void addSelectedImages(Intent data) {
        if(data != null) {
            ArrayList<Uri> uris = data.getParcelableArrayListExtra("selectedImageUris");
            ArrayList<PhotoLink> lines = new ArrayList<PhotoLink>();
            // Existing entries are copied first, so they keep their order ahead of the new ones.
            for(int i = 0; i < photoEntries.length; i++) {
                lines.add(new PhotoLink(photoEntries[i].name,photoEntries[i].time));
            }
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                Date date = PhotoListView.readImageDate((Activity)context, uri);
                String uriStr = uri.toString();
                String uriStr2 = getPathFromUri(uri);
                if(date != null)
                    lines.add(new PhotoLink(uri.toString(),date.getTime()));
                else
                    lines.add(new PhotoLink(uri.toString(),0));
            }
            photoEntries = lines.toArray(new PhotoLink[0]);
            // The listener is told before the rebuild, and the rebuild queues fresh loads for
            // every tile, including the old ones.
            listener.onTilesUpdated(selectedPosition,photoEntries);
            refreshViews();

        }
    }
    /**
     * Handles the document picker result: a single pick arrives as getData(), several arrive as
     * ClipData items. For each URI it takes persistable read and write permission, then appends it
     * with its image date or 0. data must be non-null.
     */
    void addPickedUris(Intent data) {
        ArrayList<Uri> uri_list = new ArrayList<Uri>();
        ArrayList<PhotoLink> lines = new ArrayList<PhotoLink>();
        for(int i = 0; i < photoEntries.length; i++) {
            lines.add(new PhotoLink(photoEntries[i].name,photoEntries[i].time));
        }
        if (data.getData() != null) {
            // 選択した画像が1つの場合
            Uri uri = data.getData();
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Date date = PhotoListView.readImageDate((Activity)context, uri);
            if(date != null)
                lines.add(new PhotoLink(uri.toString(),date.getTime()));
            else
                lines.add(new PhotoLink(uri.toString(),0));
        }
        else {
            // 選択した画像が複数の場合
            ClipData clipData = data.getClipData();
            int count = clipData.getItemCount();
            // Items are appended in ClipData order after the existing entries.
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = null;
                if (item != null) {
                    uri = item.getUri();
                }
                context.getContentResolver().takePersistableUriPermission(uri,  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Date date = PhotoListView.readImageDate((Activity)context, uri);
                if(date != null)
                    lines.add(new PhotoLink(uri.toString(),date.getTime()));
                else
                    lines.add(new PhotoLink(uri.toString(),0));
            }
        }
        photoEntries = lines.toArray(new PhotoLink[0]);
        listener.onTilesUpdated(selectedPosition,photoEntries);
        refreshViews();
    }
    /**
     * Returns null when currentIndex is outside the array, which includes an empty array.
     */
    Uri getCurrentUri() {
        if(currentIndex < 0 || currentIndex >= photoEntries.length)
            return null;
        return PhotoListView.toUri(context, photoEntries[currentIndex].name);
    }
    /**
     * Inflation constructor. Through init it starts the handler thread and, outside the layout
     * editor, loads the animations; it builds no cells yet, because photoEntries is still null.
     */
    public SmartPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * rebuildViews posts each ImageLoadTask to this thread's handler, so the handler must exist
     * before any rebuild.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips starting a thread when initialize already started one. After a detach the
        // reference is null, so reattaching starts a new thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("smartPhotoThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // quitSafely lets messages that are already due finish first; clearing the reference makes
        // the next attach create a new thread.
        handlerThread.quitSafely();
        handlerThread = null;
        super.onDetachedFromWindow();
    }

    /**
     * The context is later cast to Activity, and in centerOnPhoto to MapsActivity, so it has to be
     * one of those.
     */
    void initialize(Context argcontext) {
        context = argcontext;
        handlerThread = new HandlerThread("smartPhotoThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        if (!SmartPhotoView.this.isInEditMode()) {
            Activity mainActivity = (Activity)argcontext;

            inAnimation = AnimationUtils.loadAnimation(argcontext, R.anim.smartgraph_in_anim);
            outAnimation = AnimationUtils.loadAnimation(argcontext, R.anim.smartgraph_out_anim);
            rebuildViews(mainActivity);
        }
    }

    /**
     * Adds one RelativeLayout cell per entry, holding a bold title at the top and a centred image
     * button with click and long-click handlers. Bitmaps and titles fill in later as the posted
     * loads finish. Callers remove the old children first, as refreshViews does.
     */
    void rebuildViews(Activity mainActivity) {
        final float scale = context.getResources().getDisplayMetrics().density;
        if(photoEntries == null)
            return;
        Point point = new Point();
        // Both sizes are 95% of the container height: a 200-pixel container gives 190 by 190
        // buttons until ImageLoadUiUpdate applies each photo's aspect ratio.
        int width = (int)(container.getHeight() * 0.95);
        int height = (int)(container.getHeight() * 0.95);
        titleViews.clear();
        imageButtons.clear();
        for(int i = 0; i < photoEntries.length; i++) {
            RelativeLayout cellLayout = new RelativeLayout(mainActivity);
            LayoutParams linearParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cellLayout.setLayoutParams(linearParams);

            Uri uri = PhotoListView.toUri(mainActivity, photoEntries[i].name);
            handler.post(new ImageLoadTask(SmartPhotoView.this, i, height, scale, mainActivity, uri, width));

            titleViews.add(new TextView(mainActivity));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleViews.get(titleViews.size()-1).setBackgroundColor(Color.TRANSPARENT);
            titleParams.setMargins((int)(5*scale), 0, 0, 0);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleViews.get(titleViews.size()-1).setTextSize(10.0f);
            titleViews.get(titleViews.size()-1).setTypeface(Typeface.DEFAULT_BOLD);
            titleViews.get(titleViews.size()-1).setTextColor(mainActivity.getResources().getColor(R.color.superTextDarkBlue));
            titleViews.get(titleViews.size()-1).setGravity(Gravity.START);
            cellLayout.addView(titleViews.get(titleViews.size()-1),titleParams);

            imageButtons.add(new ImageButton(mainActivity));
            // The entry index is stored in the tag so both click handlers can recover it from the
            // view.
            imageButtons.get(imageButtons.size()-1).setTag(i);
            imageButtons.get(imageButtons.size()-1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // タグから位置を取り出す
                    int position = (int) v.getTag();
                    SmartPhotoView.this.selectPhoto(position);
                }
            });
            imageButtons.get(imageButtons.size()-1).setOnLongClickListener(new PhotoLongClickListener(SmartPhotoView.this, mainActivity));
            imageButtons.get(imageButtons.size()-1).setMinimumWidth(0);
            imageButtons.get(imageButtons.size()-1).setMinimumHeight(0);
            imageButtons.get(imageButtons.size()-1).setAdjustViewBounds(true);
            imageButtons.get(imageButtons.size()-1).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
            imageParams.setMargins((int)(10 * scale), (int) (25 * scale), (int) (10 * scale), (int) (10 * scale));
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cellLayout.addView(imageButtons.get(imageButtons.size()-1), imageParams);

            SmartPhotoView.this.addView(cellLayout);
        }
    }

    void init(Context context) {
        initialize(context);
    }

    /**
     * Compares the container with the default display size in pixels. A container that is too tall
     * is hidden and clears visibleAllowed; otherwise it is shown only when both ready and shown
     * are true.
     */
    void updateVisibility() {
        if(container !=null) {
            WindowManager windowManager = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = windowManager.getDefaultDisplay();
            Point point = new Point();
            disp.getSize(point);
            int width = point.x;
            int height = point.y;

            // 画面サイズに対してコンテナが大きすぎる場合は表示しない
            if(container.getHeight() > height*3/10) {
                // On a 2000-pixel-high display the limit is 2000*3/10 = 600, so a 601-pixel
                // container is hidden.
                container.setVisibility(View.INVISIBLE);
                visibleAllowed = false;
                return;
            }
            // Landscape only. On screens at most 1080 wide, a container under a third of the
            // screen height is hidden. On screens at least 2048 wide, a container more than three
            // times as wide as it is tall sets this view's measured size to 3h by h and returns,
            // leaving visibleAllowed and visibility unchanged.
            if(width > height) {
                if(container.getHeight() < height / 3 && width <= 1080) {
                    container.setVisibility(View.INVISIBLE);
                    visibleAllowed = false;
                    return;
                }
                if (container.getWidth() > 3 * container.getHeight() && width >= 2048) {
                    int w = container.getWidth();
                    int h = container.getHeight();
                    setMeasuredDimension(3 * h, h);
                    return;
                }
            }
            visibleAllowed = true;

            if(ready && this.shown) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Hiding always applies, while showing also needs visibleAllowed. Without a container even the
     * flag is left alone.
     */
    void setTitlesShown(boolean shown) {
        if(container !=null) {
            if (shown) {
                if(visibleAllowed)
                    container.setVisibility(View.VISIBLE);
                this.shown = true;

            } else {
                container.setVisibility(View.INVISIBLE);
                this.shown = false;
            }
        }
    }
    /**
     * Only plays the animation and leaves visibility unchanged; in edit mode the animations were
     * never loaded.
     */
    void animateTitles(boolean shown) {
        if(container !=null) {
            if (shown) {
                container.startAnimation(inAnimation);
            } else {
                container.startAnimation(outAnimation);
            }
        }

    }
    /**
     * Moves currentIndex by m. A step that leaves the array returns false and keeps the index; for
     * example, moveBy(-1) at index 0 does this. Otherwise it loads the full photo on the calling
     * thread and passes it to onTileLoaded with direction 2 when m is negative and 1 otherwise.
     */
    boolean moveBy(int m) {
        int index = currentIndex + m;
        if(index < 0 || index >= photoEntries.length)
            return false;
        currentIndex = index;
        int direction = 1;
        if(m < 0)
            direction = 2;
        Uri uri = PhotoListView.toUri(context, photoEntries[index].name);
        LoadedPhoto result = PhotoListView.loadPhoto((Activity)context, uri, -1);
        // The index has already moved even when loading fails, and true is still returned.
        if(result != null && result.bitmap != null)
            listener.onTileLoaded(result.bitmap, result.date, 0, result.bearing, direction);
        return true;
    }
    /**
     * While shown is true, the container appears only after the first scale has completed and only
     * if visibleAllowed holds. Before that it is hidden and shown is cleared, so it stays hidden
     * until setTitlesShown(true).
     */
    void updateTitleVisibility(boolean firstScaleCompleted) {
        if(container !=null) {
            if (shown) {
                if (firstScaleCompleted) {
                    if(visibleAllowed)
                        container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.INVISIBLE);
                    shown = false;
                }
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds every photo marker from each entry's stored location and keeps the coordinates of
     * the entry at the parameter index, which shadows the field of the same name. It then
     * refreshes the markers, calls onLoadingChanged(true) and moves the camera there.
     */
    void centerOnPhoto(int selectedPosition) {
        // -9999 means no location. Any latitude of -90 or more counts as valid, so the camera
        // moves only when the chosen entry has one.
        double selectedLatitude = -9999;
        double selectedLongitude = -9999;

        ((MapsActivity)context).mapHolder.mapControl.photoMarkers.clearMarkers();
        for(int i = 0; i < photoEntries.length; i++) {
            Uri uri = PhotoListView.toUri(context, photoEntries[i].name);
            LoadedPhoto result = PhotoListView.loadPhotoInfo((Activity) context, uri, -1);
            // Entries with no info, or with a latitude below -90, get no marker.
            if(result != null && result.location.first >= -90) {
                ((MapsActivity)context).mapHolder.mapControl.photoMarkers.addMarker(((MapsActivity)context).mapHolder.mapControl.map,uri,result.location, result.date, i, result.bearing);
                if(i == selectedPosition) {
                    selectedLatitude = result.location.first;
                    selectedLongitude = result.location.second;
                }
            }
        }
        ((MapsActivity)context).mapHolder.mapControl.refreshPhotoMarkers();
        listener.onLoadingChanged(true);

        if(selectedLatitude >= -90) {
            ((MapsActivity)context).mapHolder.mapControl.moveCameraTo(selectedLatitude,selectedLongitude,true);
        }
    }
    /**
     * currentIndex is set, with negatives clamped to 0, before the bounds check, so a position
     * past the end still moves the index but loads nothing. A valid position loads the full photo
     * on the calling thread and reports it with direction 0.
     */
    void selectPhoto(int position) {
        currentIndex = position;
        if(currentIndex < 0)
            currentIndex = 0;
        if(position < 0 || position >= photoEntries.length)
            return;
        Uri uri = PhotoListView.toUri(context, photoEntries[position].name);
        LoadedPhoto result = PhotoListView.loadPhoto((Activity)context, uri, -1);
        if(result != null && result.bitmap != null)
            listener.onTileLoaded(result.bitmap, result.date, 0, result.bearing, 0);
    }
    /**
     * Loads queued before the rebuild can still finish afterwards and write to whichever views now
     * sit at their index.
     */
    void refreshViews() {

        this.removeAllViews();
        rebuildViews((Activity)context);
    }
    void setListener(TileLoadListener listener) {
        this.listener = listener;
    }
}
