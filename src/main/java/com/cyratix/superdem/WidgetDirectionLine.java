/*
 * Draws a thin dark line from the tracked target's screen position to the view's edge in the
 * direction of the compass heading, with two chevrons near that edge. Each draw projects the
 * target's latitude and longitude through the map projection, turns the heading into a screen
 * angle, finds the edge the ray leaves through, and strokes a single Path holding the line and
 * chevrons. Nothing is drawn unless the line is visible, the map exists, auto rotate is on and a
 * compass is attached.
 */
package com.cyratix.superdem;

import static java.lang.Math.PI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class WidgetDirectionLine extends View {
	Paint paint;
	float density = getResources().getDisplayMetrics().density;
	SettingsStore settings = SettingsStore.getInstance();
	MapControl mapControl = null;
	LocationTracker target = null;
	WidgetCompass compass = null;
	
	/**
	 * Scratch points reused on every draw; only targetPoint is replaced, by the projection result.
	 */
	Point targetPoint = new Point(0, 0);
	Point edgePoint = new Point(0, 0);
	Point arrowBase = new Point(0, 0);
	Point arrowTip = new Point(0, 0);
	Point arrowBase2 = new Point(0, 0);
	Point arrowLeft1 = new Point(0, 0);
	Point arrowRight1 = new Point(0, 0);
	Point arrowTip2 = new Point(0, 0);
	Point arrowLeft2 = new Point(0, 0);
	Point arrowRight2 = new Point(0, 0);
	
	boolean visible = false;

	public WidgetDirectionLine(Context context, AttributeSet attrs) {
		super(context, attrs);
        initPaint(context);
	}
	
	void initPaint(Context context) {
        paint = new Paint();
	}
	
	void setLineVisible(boolean val) {
		visible = val;
		setVisibility((visible) ? VISIBLE : INVISIBLE);
	}

	@Override
    protected void onDraw(Canvas canvas) {
    	Projection p;
    	double lat, lon;
    	int arrowBack;
    	boolean lineCulled = false;

    	super.onDraw(canvas);
    	// mapControl and target are read without checks, so both must be set before a draw that
    	// gets past this test.
    	if ((visible == false) || (mapControl.googleMap == null) || (settings.autoRotate == false) || (compass == null))
    		return;
    	
    	p = mapControl.googleMap.getProjection ();
    	lat = target.lat;
    	lon = target.lon;
    	
    	// Turns the heading in degrees into a counter-clockwise screen angle with 0 pointing
    	// right, folded into (−π, π]. Heading 0 gives 5π/2, reduced to π/2 (up); heading 90 gives
    	// 2π, reduced to 0 (right); heading 180 gives 3π/2, folded to −π/2 (down).
    	double angleRad = 2 * PI - (compass.compassHeading * PI / 180.0f) + (PI / 2.0f);
    	if (angleRad >= (2 * PI))
    		angleRad -= 2 * PI;
    	if (angleRad > PI) {
    		angleRad -= 2 * PI;
    	}
    	targetPoint = p.toScreenLocation (new LatLng(lat, lon));
    	Rect screenRect = FileNames.makeRect(0, 0, getWidth(), getHeight()); 
    	
    	// A quarter of the smaller view dimension: 1080 × 1920 gives min(270, 480) = 270 px
    	// between the edge and the first chevron.
    	double ar_length = ((((screenRect.right / 4.0) > (screenRect.bottom / 4.0)) ? (screenRect.bottom / 4.0) : (screenRect.right / 4.0)));
    	
    	// back off the ar_length a bit
    	double ar_backoff = ar_length + 10 * density;
    	// distance from an arrow's base to the point its wings are rotated from
    	double ar_head = 10 * density;
    	// ar_i and ar_j are cos and sin of 30°, the angle each chevron wing makes with the line;
    	// ar_k and ar_l are sin and cos of the line angle.
    	double ar_i = Math.cos(PI / 6);
    	double ar_j = Math.sin(PI / 6);
    	double ar_k = Math.sin(angleRad);
    	double ar_l = Math.cos(angleRad);
    	
    	double tana = 0;
    	// Exact axis angles set the edge point directly instead of going through the tangent.
    	if (angleRad == 0) {
    		edgePoint.x = screenRect.right;
    		edgePoint.y = targetPoint.y;
    		lineCulled = false;
    	} else if (angleRad == PI) {
    		edgePoint.x = screenRect.left;
    		edgePoint.y = targetPoint.y;
    		lineCulled = false;
    	} else if (angleRad == PI / 2) {
    		edgePoint.x = targetPoint.x;
    		edgePoint.y = screenRect.top;
    		lineCulled = false;
    	} else if (angleRad == (3 * PI) / 2) {
    		edgePoint.x = targetPoint.x;
    		edgePoint.y = screenRect.bottom;
    		lineCulled = false;
    	} else {
    		// Screen y grows downward, so a positive angle lowers y: y = targetY − dx·tan. Each
    		// quadrant tries one edge, then the adjacent one, and culls the line if neither hit
    		// lies on the view. Example: target (100, 400), right edge 500, angle π/4 gives y =
    		// 400 − 400 × 1 = 0, inside, so the edge point is (500, 0).
    		tana = Math.tan (angleRad);
    		double x, y;
    		if ((angleRad >= 0) && (angleRad < PI / 2)) {
    			y = targetPoint.y - ((screenRect.right - targetPoint.x) * tana);
    			if ((y >= screenRect.top) && (y <= screenRect.bottom)) {
    	    		edgePoint.x = screenRect.right;
    	    		edgePoint.y = (int)y;
    				lineCulled = false;
    			} else {
    				x = targetPoint.x + ((targetPoint.y - screenRect.top) / tana);
    				if ((x >= screenRect.left) && (x <= screenRect.right)) {
    		    		edgePoint.x = (int)x;
    		    		edgePoint.y = screenRect.top;
	    				lineCulled = false;
    				} else {
    					lineCulled = true;
    				}
    			}
    		} else if ((angleRad >= (PI / 2)) && (angleRad <= PI)) {
    			// Top edge
    			x = targetPoint.x + ((targetPoint.y - screenRect.top) / tana);
    			if ((x >= screenRect.left) && (x <= screenRect.right)) {
    	    		edgePoint.x = (int)x;
    	    		edgePoint.y = screenRect.top;
    				lineCulled = false;
    			} else {
    				// Left edge
        			y = targetPoint.y + ((targetPoint.x - screenRect.left) * tana);
        			if ((y >= screenRect.top) && (y <= screenRect.bottom)) {
        				edgePoint.x = screenRect.left;
        				edgePoint.y = (int)y;
	    				lineCulled = false;
        			} else
        				lineCulled = true;
    			}
    		} else if ((angleRad < 0) && (angleRad > -PI / 2)) {
    			y = targetPoint.y - ((screenRect.right - targetPoint.x) * tana);
    			if ((y >= screenRect.top) && (y <= screenRect.bottom)) {
    	    		edgePoint.x = screenRect.right;
    	    		edgePoint.y = (int)y;
    				lineCulled = false;
    			} else {
    				x = targetPoint.x - ((screenRect.bottom - targetPoint.y) / tana);
    				if ((x >= screenRect.left) && (x <= screenRect.right)) {
    		    		edgePoint.x = (int)x;
    		    		edgePoint.y = screenRect.bottom;
	    				lineCulled = false;
    				} else
    					lineCulled = true;
    			}
    		} else if ((angleRad <= -PI/2) && (angleRad >= -PI)) {
    			y = targetPoint.y + ((targetPoint.x - screenRect.left) * tana);
    			if ((y >= screenRect.top) && (y <= screenRect.bottom)) {
    	    		edgePoint.x = screenRect.left;
    	    		edgePoint.y = (int)y;
    				lineCulled = false;
    			} else {
    				x = targetPoint.x - ((screenRect.bottom - targetPoint.y) / tana);
    				if ((x >= screenRect.left) && (x <= screenRect.right)) {
    		    		edgePoint.x = (int)x;
    		    		edgePoint.y = screenRect.bottom;
	    				lineCulled = false;
    				} else
    					lineCulled = true;
    			}
    		} else {
    			lineCulled = true;
    		}
    	}
    	
    	if (lineCulled == true)
    		return;
    	
    	// Black at alpha 0xE5, 229 of 255.
    	arrowBack = Color.argb(0xE5, 0x00, 0x00, 0x00);
    	Path arrowPath = new Path();
		// line from the target point to the screen edge
		arrowPath.moveTo(targetPoint.x, targetPoint.y);
		arrowPath.lineTo(edgePoint.x, edgePoint.y);
		// adjust arrow backoff
		arrowBase.x = (int)(edgePoint.x - (ar_length * ar_l));
		arrowBase.y = (int)(edgePoint.y + (ar_length * ar_k));
		// only draw arrows if the arrow base lies between the target point and the edge
		int testX, testY, testXe, testYe;
		boolean drawArrow = false;
		// The base must lie inside the box spanned by targetPoint and edgePoint on both axes; when
		// the target is nearer the edge than ar_length, the base lands beyond the target and no
		// chevrons are drawn.
		testX = arrowBase.x - targetPoint.x;
		testXe = arrowBase.x - edgePoint.x;
		if (((testX <= 0) && (testXe >= 0)) || ((testX >= 0) && (testXe <= 0))) {
			testY = arrowBase.y - targetPoint.y;
			testYe = arrowBase.y - edgePoint.y;
			if (((testY <= 0) && (testYe >= 0)) || ((testY >= 0) && (testYe <= 0)))
				drawArrow = true;
		}
		
		if (drawArrow == true) {
			// The tip sits ar_head farther toward the target, so the base-to-tip vector points
			// back along the line; rotating it by +30° and −30° about the base gives two wings
			// meeting at the base, a chevron pointing toward the edge.
			arrowTip.x = (int)(edgePoint.x - ((ar_length + ar_head) * ar_l));
			arrowTip.y = (int)(edgePoint.y + ((ar_length + ar_head) * ar_k));
			// now calculate wing points
			// rotate point about the base point
			double worldX = arrowTip.x - arrowBase.x;
			double worldY = arrowTip.y - arrowBase.y;
			// Rotation by 30°: (x cos θ − y sin θ, x sin θ + y cos θ).
			double dx = ((worldX) * ar_i) - ((worldY) * ar_j);
			double dy = ((worldX) * ar_j) + ((worldY) * ar_i);
			arrowLeft1.x = arrowBase.x + (int)(dx);
			arrowLeft1.y = arrowBase.y + (int)(dy);
			// rotate other way
			dx = ((worldX) * ar_i) + ((worldY) * ar_j);
			dy = (-worldX * ar_j) + ((worldY) * ar_i);
			arrowRight1.x = arrowBase.x + (int)dx;
			arrowRight1.y = arrowBase.y + (int)dy;
			// Second arrow
			arrowBase2.x = (edgePoint.x - (int)(ar_backoff * ar_l));
			arrowBase2.y = (edgePoint.y + (int)(ar_backoff * ar_k));
			// arrowTip2 is the point ar_head behind arrowBase2 and only serves as the vector to
			// rotate; the drawn wings are arrowLeft2 and arrowRight2.
			arrowTip2.x = (edgePoint.x - (int)((ar_backoff + ar_head) * ar_l));
			arrowTip2.y = (edgePoint.y + (int)((ar_backoff + ar_head) * ar_k));
			worldX = arrowTip2.x - arrowBase2.x;
			worldY = arrowTip2.y - arrowBase2.y;
			dx = (worldX * ar_i) - (worldY * ar_j);
			dy = (worldX * ar_j) + (worldY * ar_i);
			arrowLeft2.x = arrowBase2.x + (int)dx;
			arrowLeft2.y = arrowBase2.y + (int)dy;
			// rotate other way
			dx = ((worldX) * ar_i) + ((worldY) * ar_j);
			dy = (-worldX * ar_j) + ((worldY) * ar_i);
			arrowRight2.x = arrowBase2.x + (int)dx;
			arrowRight2.y = arrowBase2.y + (int)dy;
			
			// first arrow
			arrowPath.moveTo(arrowBase.x, arrowBase.y);
			arrowPath.lineTo(arrowLeft1.x, arrowLeft1.y);
			arrowPath.moveTo(arrowBase.x, arrowBase.y);
			arrowPath.lineTo(arrowRight1.x, arrowRight1.y);
			// second arrow
			arrowPath.moveTo(arrowBase2.x, arrowBase2.y);
			arrowPath.lineTo(arrowLeft2.x, arrowLeft2.y);
			arrowPath.moveTo(arrowBase2.x, arrowBase2.y);
			arrowPath.lineTo(arrowRight2.x, arrowRight2.y);
		}
		
		// Line and chevrons are separate moveTo segments of one path, so a single stroke 1 dp wide
		// draws them all.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f * density);
		paint.setColor(arrowBack);

		canvas.drawPath(arrowPath, paint);
		arrowPath.reset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
