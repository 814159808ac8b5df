/*
 * Shows a horizontal strip of photo thumbnails, one item per URI, each with a highlight
 * background, a date label, an image button and a menu button, and keeps each item's bounds in
 * strip coordinates in items, guarded by the semaphore lock. Scroll changes post a ThumbnailTask
 * to a worker HandlerThread, which starts async loads for unloaded items that overlap the visible
 * rectangle. Finished loads are posted back to the main looper by ThumbnailApplier. setTarget
 * moves the highlight and refresh scrolls the selection to the centre. The container and
 * scrollView fields must be assigned before rebuild runs with photos set, because buildThumbnails
 * dereferences both.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class PlayPhotoListView extends LinearLayout {
    /**
     * Background looper on which ThumbnailTask scans bounds, so the scan stays off the UI thread.
     * onAttachedToWindow recreates it after a detach has quit it and set it to null.
     */
    private HandlerThread workerThread;
    private Handler handler;
    private SelectionHandler listener=null;
    Context context=null;
    public PlayPhotoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * updateVisibility makes the container visible only when ready, shown and autoShow are all
     * true.
     */
    boolean ready=false;
    boolean shown=false;
    LinearLayout container=null;
    /**
     * updateVisibility clears this when the container does not fit the screen. While it is false,
     * setShown and applyShownState leave the container invisible.
     */
    boolean autoShow = true;
    /**
     * Runs on the worker looper. It reads the list size once, then re-locks for each index. This
     * lets the main thread take the lock between items instead of waiting for the whole scan.
     */
    private class ThumbnailTask implements Runnable {
        private final PlayPhotoListView photoView;
        private final Rect rect;
        private final Activity activity;
        ThumbnailTask(PlayPhotoListView photoView,Rect rect,Activity activity){
            this.photoView=photoView;
            this.rect=rect;
            this.activity=activity;
        }
        @Override
        public void run() {
            try {
                photoView.lock.acquire();
            }
            catch(InterruptedException ex){
                return;
            }
            int count=photoView.items.size();
            photoView.lock.release();
            for(int i=0; i<count; i++){
                try {
                    photoView.lock.acquire();
                }
                catch(InterruptedException ex){
                    // An interrupt skips only this index; the scan goes on with the next one.
                    continue;
                }
                if( i>=photoView.items.size() ){
                    // items was rebuilt shorter since the count was read.
                    photoView.lock.release();
                    break;
                }
                PhotoItem item=photoView.items.get(i);
                // Bounds and the loaded flag are copied under the lock, and the lock is released
                // before any load starts, so a slow request never blocks setTarget or the applier.
                Rect bounds=item.bounds;
                boolean loaded=item.loaded;
                photoView.lock.release();
                float scale = photoView.context.getResources().getDisplayMetrics().density;
                Uri[] uris=photoView.photoUris;
                // Example: scrollX 300 and width 720 give a rect covering x 300..1020, so an item
                // whose bounds start at 1100 waits until a later scroll. The check i<uris.length
                // covers the case where photoUris was replaced by a shorter array.
                if( Rect.intersects(rect,bounds) && !loaded && i<uris.length ){
                    ThumbnailLoadCallback callback=new ThumbnailLoadCallback(this,i);
                    // The item reference is kept so the applier can tell, by identity, whether
                    // items still holds this same object at this index.
                    callback.item=item;
                    PhotoListView.loadPhotoAsync(activity,uris[i],bounds.width(),callback);
                }
            }
        }

        /**
         * Receives the loaded photo for one index. The result may arrive on any thread, so it is
         * forwarded to the main looper.
         */
        private class ThumbnailLoadCallback implements ResultCallback<LoadedPhoto> {
    final ThumbnailTask task;
    final int index;
    PhotoItem item;

    ThumbnailLoadCallback(ThumbnailTask task, int index) {
        this.task = task;
        this.index = index;
    }

    @Override
    public void onResult(final LoadedPhoto photo) {
        // onResult is not assumed to run on the main thread. The result is posted to the main
        // looper because it touches views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ThumbnailApplier(this, photo));
    }

    private class ThumbnailApplier implements Runnable {
        final ThumbnailLoadCallback callback;
        final LoadedPhoto photo;

        ThumbnailApplier(ThumbnailLoadCallback callback, LoadedPhoto photo) {
            this.callback = callback;
            this.photo = photo;
        }

        @Override
        public void run() {
            // With a null photo the item stays unloaded, so a later scroll over it requests it
            // again.
            if (photo == null) {
                return;
            }

            try {
                callback.task.photoView.lock.acquire();
            } catch (InterruptedException ex) {
                return;
            }

            // items may have been rebuilt since the load started.
            if (callback.index < callback.task.photoView.items.size() && callback.task.photoView.items.get(callback.index) == callback.item) {
                // Once the item is marked loaded, later ThumbnailTask scans skip it.
                callback.task.photoView.items.get(callback.index).loaded = true;

                if (photo.date != null) {
                    // The fixed pattern with Locale.US gives zero-padded numeric fields whatever
                    // the device language is. The time is shown in the device's default zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    String dateString = dateFormat.format(photo.date);
                    callback.task.photoView.items.get(callback.index).dateText.setText(dateString);
                }

                Drawable drawable = new BitmapDrawable(callback.task.photoView.context.getResources(), photo.bitmap);
                int width = callback.task.photoView.items.get(callback.index).thumbnail.getWidth();
                int height = callback.task.photoView.items.get(callback.index).thumbnail.getHeight();
                int paddingX = 0;
                int paddingY = 0;
                // The padding letterboxes the image inside the button. Example: a 400x300 view
                // (ratio 1.333) with a 1600x900 image (ratio 1.778) takes the first branch.
                // scaledHeight is 225, so paddingY is 37. A 900x1600 image (ratio 0.5625) gives
                // scaledWidth 168.75, so paddingX is 115.
                float imageRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                float viewRatio = (float) width / height;

                if (imageRatio > viewRatio) {
                    float scaledHeight = width / imageRatio;
                    paddingY = (int) ((height - scaledHeight) / 2);
                } else {
                    float scaledWidth = height * imageRatio;
                    paddingX = (int) ((width - scaledWidth) / 2);
                }

                callback.task.photoView.items.get(callback.index).thumbnail.setPadding(paddingX, paddingY, paddingX, paddingY);
                callback.task.photoView.items.get(callback.index).thumbnail.setImageDrawable(drawable);
                callback.task.photoView.items.get(callback.index).thumbnail.setBackgroundColor(Color.TRANSPARENT);

                // The highlight is reapplied from selectedIndex as it is now, so it matches any
                // setTarget call made while the load was running.
                if (callback.index == callback.task.photoView.selectedIndex) {
                    callback.task.photoView.items.get(callback.index).background.setBackgroundColor(callback.task.photoView.getResources().getColor(R.color.superAmber4));
                } else {
                    callback.task.photoView.items.get(callback.index).background.setBackgroundColor(callback.task.photoView.getResources().getColor(R.color.superTransparent));
                }
            }

            // Every path that acquired the lock reaches this release. The early return above
            // happens before the acquire.
            callback.task.photoView.lock.release();
        }
    }
}
    }
    /**
     * Like refresh(true) but without the updateVisibility step. Example: an item centre of 500 in
     * a 720-wide scroll view gives targetX 140. A centre of 200 gives -160, which is clamped to 0.
     */
    void scrollToTarget(int index){
        setTarget(index);
        if( scrollView!=null ){
            int targetX = getCenterX(selectedIndex) - ( scrollView.getWidth() / 2);
            int scrollX = targetX < 0 ? 0 : targetX;
            scrollView.smoothScrollTo(scrollX, 0);
        }
    }
    /**
     * Returns 0 when the index is out of range or the wait is interrupted. Callers then clamp the
     * result and scroll to the start.
     */
    int getCenterX(int index){
        try {
            lock.acquire();
        } catch (InterruptedException ex) {
            return 0;
        }
        int result=0;
        if( index<items.size()){
            result=( items.get(index).bounds.left + items.get(index).bounds.right )/2;
        }
        lock.release();
        return result;
    }

    /**
     * setPhotos can assign this directly without moving the highlight. Only setTarget also
     * recolours the backgrounds.
     */
    int selectedIndex=0;

    HorizontalScrollView scrollView=null;
    /**
     * Kept so that each build can remove the previous listener before adding its own. Without
     * that, one scroll would post several ThumbnailTasks.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener=null;

    /**
     * In layout-editor mode the Activity cast and the animation loading are skipped. When called
     * from the constructor, photoUris is still null, so buildThumbnails creates no items.
     */
    void initialize(Context context){
        this.context=context;
        this.workerThread = new HandlerThread("playPhotoListThread");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper());
        if( !isInEditMode() ) {
            Activity activity=(Activity)context;
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.smartgraph_in_anim);
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.smartgraph_out_anim);
            buildThumbnails(activity);
        }
    }
    Uri []photoUris=null;

    /**
     * The first call and a changed list only store the URIs and index; the views are built only
     * when rebuild runs. A list whose entries match the current ones by index only moves the
     * selection and scrolls to it.
     */
    void setPhotos(int index,Uri[]uris){
        if( photoUris==null ){
            photoUris=uris;
            selectedIndex=index;
        } else if( isSamePhotos(uris) ){
            setTarget(index);
            refresh(true);
        } else {
            photoUris=uris;
            selectedIndex=index;
        }
    }
    private Animation inAnimation=null;
    private Animation outAnimation=null;
    /**
     * Example with a container height of 200 and density 2: photoHeight is 190, photoWidth 253,
     * marginX 20 and itemWidth 293. Item 2 then gets its left bound at 2*293+20 = 606. The
     * container must already be laid out, or every size comes out as zero.
     */
    void buildThumbnails(Activity activity ){
        float scale = context.getResources().getDisplayMetrics().density;
        Paint paint=new Paint();
        FileNames.measureText(paint,"8888/88/88 88:88:88 ",10);
        if( photoUris!=null ) {
            Point size = new Point();
            int photoHeight = (int) (0.95 * container.getHeight());
            int photoWidth = photoHeight * 4 / 3;
            int marginX = (int) (10 * scale);
            int itemWidth = marginX + photoWidth + marginX;
            int itemHeight = container.getHeight();
            int buttonSize=(int)(20*scale);
            try {
                // The lock is held while items is cleared and refilled, so the worker task never
                // sees a half-built list.
                lock.acquire();
            } catch (InterruptedException ex) {
                return;
            }
            items.clear();
            for (int i = 0, offset = 0; i < photoUris.length; i++) {
                RelativeLayout item = new RelativeLayout(activity);
                item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                View background=new View(activity);
                // Each view carries its index as a tag, so the click handlers read the position
                // from the view instead of from a captured loop variable.
                background.setTag(i);
                background.setBackgroundColor(getResources().getColor(R.color.superTransparent));
                RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                backParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                item.addView(background,backParams);
                TextView dateText = new TextView(activity);
                RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                dateText.setBackgroundColor(Color.TRANSPARENT);
                dateParams.setMargins((int) (buttonSize + 5 * scale), (int) (0 * scale), (int) (0 * scale), (int) (0 * scale));
                dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dateText.setTextSize(10);
                dateText.setTypeface(Typeface.DEFAULT_BOLD);
                dateText.setTextColor(activity.getResources().getColor(R.color.superTextDarkBlue));
                dateText.setGravity(Gravity.START);
                item.addView(dateText, dateParams);
                ImageButton imageButton = new ImageButton(activity);
                imageButton.setTag(i);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        onPhotoClicked(index);
                    }
                });
                imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        int index = (int) v.getTag();
                        onPhotoLongClicked(index);
                        // Returning true consumes the long press, so a plain click is not also
                        // delivered.
                        return true;
                    }
                });
                imageButton.setMinimumWidth(0);
                imageButton.setMinimumHeight(0);
                imageButton.setAdjustViewBounds(true);
                imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
                imageParams.setMargins(marginX, (int) (25 * scale), marginX, marginX);
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                item.addView(imageButton, imageParams);
                ImageButton menuButton = new ImageButton(activity);
                menuButton.setTag(i);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        showPhotoMenu(index);
                    }
                });
                menuButton.setMinimumWidth(0);
                menuButton.setMinimumHeight(0);
                menuButton.setScaleType(ImageView.ScaleType.FIT_XY);
                menuButton.setBackgroundColor(Color.WHITE);
                menuButton.setBackground(getResources().getDrawable(R.drawable.baseline_menu_24));
                RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                menuParams.setMargins(0, 0, 0, 0);
                menuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                item.addView(menuButton, menuParams);
                // The bounds use the running offset, which puts them in the same strip coordinates
                // as the visible rectangle built in loadVisibleThumbnails.
                items.add(new PhotoItem(false, FileNames.makeRect(offset + marginX, (int) (25 * scale), photoWidth, photoHeight), imageButton, dateText,background));
                offset += itemWidth;
                addView(item);
            }
            lock.release();
            // After the new children are first laid out, the strip scrolls once to the selection.
            // The listener then removes itself so that later layouts do not scroll again.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    refresh(true);
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            if( scrollListener!=null ){
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }
            scrollListener=new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX=scrollView.getScrollX();
                    int scrollY=scrollView.getScrollY();
                    // Each scroll change posts a fresh scan. Items already marked loaded are
                    // skipped by the task.
                    loadVisibleThumbnails((Activity)context,scrollX,new android.util.Size(scrollView.getWidth(),scrollView.getHeight()));
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Compares the entries of uris with photoUris by index. It returns true for an empty uris and
     * false when uris is longer. Example: photoUris [a,b,c] with uris [a,b] gives true.
     */
    boolean isSamePhotos(Uri []uris){
        boolean result=true;
        for(int i=0; i<uris.length; i++){
            if( i<photoUris.length && uris[i].equals(photoUris[i])){
                result=true;
            } else {
                result=false;
                break;
            }
        }
        return result;
    }

    void init(Context context){
        initialize(context);
    }
    /**
     * The first test hides the strip when the container is taller than 30 percent of the display
     * height, for example 576 pixels on a 1920-high display. In landscape it is also hidden when
     * the container height is under three times listener.getSelection().
     */
    void updateVisibility(){
        if( container!=null ) {
            WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            if( container.getHeight()>(3*height)/10 ){
                autoShow=false;
                container.setVisibility(INVISIBLE);
            } else if( width>height && listener!=null && container.getHeight()<3*listener.getSelection() ){
                autoShow=false;
                container.setVisibility(INVISIBLE);
            } else {
                autoShow=true;
                if (ready && shown && autoShow) {
                    container.setVisibility(VISIBLE);
                } else {
                    container.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * The visible rectangle starts at the horizontal scroll offset and has the scroll view's size,
     * which is the same coordinate space as each item's bounds.
     */
    void loadVisibleThumbnails(Activity activity,int scrollX,android.util.Size size) {
        Rect rect=FileNames.makeRect(scrollX,0,size.getWidth(),size.getHeight());
        handler.post(new ThumbnailTask(this,rect,activity));
    }

    /**
     * Each choice is a ValueProvider that runs its action when picked and returns true. The share
     * choice grants read permission on the URI and starts the chooser only if some activity
     * resolves the send intent.
     */
    void showPhotoMenu(int index){
        Activity activity=(Activity)context;
        ChoiceDialog dialog=new ChoiceDialog(activity,"写真の操作");
        ValueProvider<Boolean> delete=new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                onPhotoLongClicked(index);
                return true;
            }
        };
        ValueProvider<Boolean> display=new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                onPhotoClicked(index);
                return true;
            }
        };
        ValueProvider<Boolean> export = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                Uri uri=photoUris[index];
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, "外部への出力");
                if( intent.resolveActivity(activity.getPackageManager())!=null ){
                    activity.startActivity(chooser);
                }
                return true;
            }
        };
        dialog.addItem("写真を表示",delete);
        dialog.addItem("位置を表示",display);
        dialog.addItem("外部への出力",export);
        dialog.show();
    }
    /**
     * listener is dereferenced without a check, so setListener must be called before any photo can
     * be clicked.
     */
    void onPhotoClicked(int index){
        setTarget(index);
        refresh(true);
        listener.setPressed(index);
    }
    /**
     * Enabling records shown even when autoShow keeps the container hidden, so updateVisibility
     * can reveal it later.
     */
    void setShown(boolean enabled){
        if( container!=null ){
            if (enabled) {
                if( autoShow ) {
                    container.setVisibility(View.VISIBLE);
                }
                shown = true;
            } else {
                container.setVisibility(View.INVISIBLE);
                shown = false;
            }
        }
    }
    /**
     * Only starts the animation; the visibility itself is set separately by applyShownState.
     */
    void animateContainer(boolean fadeIn) {
        if( container!=null ){
            Animation animation = fadeIn ? inAnimation : outAnimation;
            container.startAnimation(animation);
        }
    }
    /**
     * With fadeIn false, shown is cleared, so a later updateVisibility keeps the container hidden
     * until setShown(true) is called.
     */
    void applyShownState(boolean fadeIn){
        if( container!=null ) {
            if (shown) {
                if(fadeIn) {
                    if( autoShow ) {
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    container.setVisibility(View.INVISIBLE);
                    shown=false;
                }
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Like onPhotoClicked, this needs a listener to be set.
     */
    void onPhotoLongClicked(int index){
        setTarget(index);
        refresh(true);
        listener.setSelection(index);
    }
    /**
     * The visibility rules are re-evaluated first, then the selected item's centre is scrolled to
     * the middle of the view. Negative targets are clamped to 0.
     */
    void refresh(boolean animation) {
        updateVisibility();
        if( scrollView!=null ){
            int targetX = getCenterX(selectedIndex) - ( scrollView.getWidth() / 2);
            if (targetX < 0) {
                targetX = 0;
            }
            if( animation ) {
                scrollView.smoothScrollTo(targetX, 0);
            } else {
                scrollView.scrollTo(targetX, 0);
            }
        }
    }

    void setListener(SelectionHandler listener){
        this.listener=listener;
    }
    /**
     * Brings back a worker looper after onDetachedFromWindow has quit and cleared the previous
     * one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if( workerThread==null ){
            workerThread = new HandlerThread("playPhotoListThread");
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        // Once the looper quits, Handler.post no longer delivers, so scans stop until the view is
        // attached again.
        workerThread.quit();
        workerThread=null;
        super.onDetachedFromWindow();
    }
    /**
     * Binary semaphore shared by the main thread and the worker. It guards items and the fields of
     * each PhotoItem.
     */
    final Semaphore lock=new Semaphore(1);
    ArrayList<PhotoItem> items=new ArrayList<>();
    /**
     * The old item's highlight is cleared before the new one is set, both under the lock. An index
     * past the end still becomes selectedIndex, but no background is coloured.
     */
    void setTarget(int index){
        try {
            lock.acquire();
        }
        catch(InterruptedException ex){
            return;
        }
        if( selectedIndex<items.size()){
            items.get(selectedIndex).background.setBackgroundColor(getResources().getColor(R.color.superTransparent ));
        }
        if( index<items.size()){
            items.get(index).background.setBackgroundColor(getResources().getColor(R.color.superAmber4 ));
        }
        selectedIndex=index;
        lock.release();
    }
    /**
     * The old item views are removed before the list is rebuilt from photoUris. buildThumbnails
     * clears items and re-registers the layout and scroll listeners.
     */
    void rebuild(){
        removeAllViews();
        buildThumbnails((Activity) context);
    }
}
