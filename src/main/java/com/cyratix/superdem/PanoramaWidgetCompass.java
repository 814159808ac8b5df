/*
 * Shows a compass dial image and an arrow image under a button. setAngles takes radians, converts
 * them to degrees, and rotates the dial by azimuth and the arrow by tilt. onMeasure reapplies the
 * stored angles through updateRotation. A click on the button runs toggle. toggle flips the
 * renderer's ready flag, swaps between the plain and alternate bitmap pairs to match, and reports
 * the new value to CompassToggleListener.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PanoramaWidgetCompass extends FrameLayout {
    Paint paint;

    private CompassToggleListener listener = null;

    boolean visible = true;
    float density = getResources().getDisplayMetrics().density;
    SuperDemApplication app = null;
    /**
     * Rotation angles in degrees. They are kept so updateRotation can reapply them. setAngles
     * fills them from radian input.
     */
    double azimuthDegrees = 0;
    double tiltDegrees = 0;
    ImageView baseImage = null;
    ImageView arrowImage = null;
    Button button = null;
    /**
     * Field initialisers run after super() and before the rest of the constructor, so these four
     * bitmaps are already decoded when initViews assigns the plain pair. setCompassImage swaps in
     * the alt pair while ready is true.
     */
    Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
    Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
    Bitmap baseAltBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_alt);
    Bitmap arrowAltBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_alt);

    public PanoramaWidgetCompass(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    void updateRotation() {
        // If either image view was not found, the update is skipped and the stored angles stay
        // unapplied.
        if (baseImage == null) return;
        if (arrowImage == null) return;

        baseImage.setRotation((float) azimuthDegrees);
        arrowImage.setRotation((float) tiltDegrees);

    }

    /**
     * Both app and listener are dereferenced without a check, so they must be set before the
     * button can be clicked. The toggle only acts while the panoramaRenderer's phase is 0; in any other
     * phase a click does nothing.
     */
    void toggle() {
        SettingsStore.getInstance();

        PanoramaRenderer panoramaRenderer = this.app.panoramaRenderer;
        if (panoramaRenderer != null) {
            if (panoramaRenderer.phase == 0) {
                // The single flipped value drives three things: the renderer flag, the bitmap
                // choice (true shows the alt pair) and the listener call. This keeps all three in
                // step.
                boolean newValue = !panoramaRenderer.ready;
                panoramaRenderer.ready = newValue;
                setCompassImage(newValue);
                listener.onChanged(newValue);
            }
        }
    }

    void initViews(Context context) {
        paint = new Paint();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's children directly under this
        // FrameLayout, so findViewById on the returned view finds them.
        View view = inflater.inflate(R.layout.widgetcompass_layout, this);
        baseImage = (ImageView) view.findViewById(R.id.widgetcompassBase);
        arrowImage = (ImageView) view.findViewById(R.id.widgetcompassArrow);
        button = (Button) view.findViewById(R.id.widgetcompassButton);
        baseImage.setImageBitmap(baseBitmap);
        arrowImage.setImageBitmap(arrowBitmap);

        // Field initialisers have already run here, so visible is true and all three views start
        // VISIBLE.
        int visibilityValue = View.INVISIBLE;
        if (visible) visibilityValue = View.VISIBLE;
        arrowImage.setVisibility(visibilityValue);
        baseImage.setVisibility(visibilityValue);
        button.setVisibility(visibilityValue);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    void setAngles(double azimuth, double tilt) {
        // Radians become degrees, e.g. an azimuth of PI/2 gives 90, and setRotation then turns the
        // dial 90 degrees clockwise.
        this.azimuthDegrees = azimuth * 180 / Math.PI;
        this.tiltDegrees = tilt * 180 / Math.PI;
        // The rotations are applied at once. The views were assigned by initViews in the
        // constructor.
        baseImage.setRotation((float) azimuthDegrees);
        arrowImage.setRotation((float) tiltDegrees);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass reapplies the stored rotations.
        updateRotation();
    }

    /**
     * When alt is true, the alternate pair is shown; otherwise the plain pair is shown. Both
     * images always change together.
     */
    void setCompassImage(boolean alt) {
        if (alt) {
            baseImage.setImageBitmap(baseAltBitmap);
            arrowImage.setImageBitmap(arrowAltBitmap);
        } else {
            baseImage.setImageBitmap(baseBitmap);
            arrowImage.setImageBitmap(arrowBitmap);
        }
    }

    void setListener(CompassToggleListener listener) {
        this.listener = listener;
    }
} // End Of Class
