/*
 * Acts as a touch layer over the weather panels: a tap outside the hourly container hides the
 * content, and a tap on the attribution button opens an attribution web page. The containers,
 * scroll views, hourly and daily views, summary text and logo are package-visible fields that this
 * class reads but does not create, so they must be set before use. refresh rebuilds both forecast
 * views on the main thread and connects daily-row taps to scrollToHour, which scrolls the hourly
 * strip to the start of the chosen day. setContentVisible also posts to the main thread, so both
 * can be called from any thread.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class WeatherView extends View {

	private Context context = null;
	/**
	 * Taken from the Activity's application outside edit mode; scrollToHour and refresh reach the
	 * forecast repository through it.
	 */
	private SuperDemApplication app = null;
	LinearLayout dailyContainer = null;
	LinearLayout hourlyContainer = null;
	HorizontalScrollView hourlyScroll = null;
	ScrollView scrollA = null;
	ScrollView scrollB = null;
	WeatherHourlyView hourlyView = null;
	WeatherDailyView dailyView = null;
	Button otherSourcesButton = null;
	TextView summaryText = null;
	ImageView appleLogo = null;
	boolean touchActive = false;
	/**
	 * Records the last state requested through setContentVisible; it becomes true on a show
	 * request even when autoShow keeps the views hidden.
	 */
	boolean visibleFlag = false;
	/**
	 * When false, a show request only resets the scroll positions and sets visibleFlag, leaving
	 * every visibility as it was.
	 */
	boolean autoShow = true;
	
	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	/**
	 * Returning true for every action consumes the whole gesture, so this view also receives the
	 * move and up events that follow a down; only the down handler does any work.
	 */
	void setupTouch() {
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					Log.d("debug", "touch down");
					onTouchDown(event);
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					Log.d("debug", "touch move");
					onTouchMove(event);
				}
				break;
				case MotionEvent.ACTION_UP: {
					Log.d("debug", "touch up");
					onTouchUp(event);
				}
				break;
				}
				return true;
			}
		});
	}
	
	void initView(Context context) {
		this.context = context;
		if (!isInEditMode()) {
			// Casting to Activity requires an Activity context outside edit mode.
			app = (SuperDemApplication)((Activity)context).getApplication();
		}
		setupTouch();
	}
	
	/**
	 * idx is a day index coming from a daily row tap, and midnightIndices maps it to that day's
	 * first column. The column width is the strip width divided by app.forecastRepository.hours.size(). For
	 * example, 4800px / 48 gives 100px, so a day starting at column 18 scrolls to x = 1800.
	 */
	void scrollToHour (int idx) {
		if (idx < 0 || idx >= hourlyView.midnightIndices.size()) return;
		// Returning on an empty list prevents a division by zero in the width computation below.
		if (app.forecastRepository.hourlyForecasts.size() <= 0) return;
		int hourWidth = hourlyView.getWidth() / app.forecastRepository.hourlyForecasts.size();
		hourlyScroll.scrollTo(hourlyView.midnightIndices.get(idx) * hourWidth, 0);
		// Also brings scrollB back to its top, with animation.
		scrollB.smoothScrollTo(0, 0);
	}
	
	void openAttribution () {
		Uri webpage = Uri.parse("https://weatherkit.apple.com/legal-attribution.html");
		Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		// ACTION_VIEW lets whichever app handles web links open the page.
		context.startActivity(webIntent);
	}
	
	void setContentVisible (final boolean flag) {
		// Posting to the main looper lets callers on other threads change visibility; the change
		// happens later, not before this method returns.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Does nothing until both containers have been set.
				if (dailyContainer == null) return;
				if (hourlyContainer == null) return;
				if (flag) {
					if (autoShow) {
						setVisibility(View.VISIBLE);
						dailyContainer.setVisibility(View.VISIBLE);
						hourlyContainer.setVisibility(View.VISIBLE);
					}
					// Scroll positions are reset only when all three scroll views are set, so a
					// fresh show starts from the top-left.
					if (scrollA != null && hourlyScroll != null && scrollB != null) {
						hourlyScroll.scrollTo(0, 0);
						scrollA.scrollTo(0, 0);
						scrollB.scrollTo(0,  0);
					}
					visibleFlag = true;
				} else {
					setVisibility(View.INVISIBLE);
					dailyContainer.setVisibility(View.INVISIBLE);
					hourlyContainer.setVisibility(View.INVISIBLE);
					visibleFlag = false;
				}
			}
		});
	}
	
	boolean onTouchDown(MotionEvent event) {
		int[] viewPosGL = {0, 0};
		int[] viewPosWV = {0, 0};

		// Event coordinates are relative to this view, so this view's screen position is added to
		// compare them with screen rectangles. E.g. a tap at (40, 100) in a view placed at (0,
		// 200) becomes (40, 300).
		Point viewPos = new Point((int)event.getX(), (int)event.getY());
		float density = context.getResources().getDisplayMetrics().density;
		
		hourlyContainer.getLocationOnScreen(viewPosGL);
		this.getLocationOnScreen(viewPosWV);
		viewPos.x += viewPosWV[0];
		viewPos.y += viewPosWV[1];
		int width = hourlyContainer.getWidth();

		int height = hourlyContainer.getHeight();
		
		// The hit area extends 5dp above the hourly container, 10px at density 2.0, so a tap just
		// over its top edge still counts as inside.
		Rect r = new Rect(viewPosGL[0], viewPosGL[1] - (int)(5 * density), viewPosGL[0] + width, viewPosGL[1] + height);
		boolean hit = r.contains(viewPos.x, viewPos.y);
		// Inside the container nothing is hidden; the attribution page opens only when the tap
		// also falls within the button's screen bounds.
		if (hit) {
			Button other = otherSourcesButton;
			other.getLocationOnScreen(viewPosGL);
			r = new Rect(viewPosGL[0], viewPosGL[1], viewPosGL[0] + other.getWidth(), viewPosGL[1] + other.getHeight());
			hit = r.contains(viewPos.x, viewPos.y);
			if (hit) {
				openAttribution();
			}
			return false;
		}
		// Any tap outside the container hides the whole panel.
		setContentVisible(false);
		return false;
	}

	boolean onTouchUp(MotionEvent event) {
		return (false);
	}

	boolean onTouchMove(MotionEvent event) {
		return (false);
	}

	void refresh() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Runs on the main thread because it rebuilds views.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (hourlyView != null) { hourlyView.refresh(); }
				if (dailyView != null) { 
					// A daily row tap passes its row index to scrollToHour, which treats it as an
					// index into hourlyView.midnightIndices.
					dailyView.setListener(new OnValueListener() {
						@Override
						public void onValueChanged (int idx) {
							scrollToHour (idx);
						}});
					dailyView.refresh();
				}
				// The summary shows the repository's locationKey as its text.
				if (summaryText != null) { summaryText.setText(((SuperDemApplication)app).forecastRepository.locationKey); }
				// The logo drawable is looked up by name at runtime.
				if (appleLogo != null) { appleLogo.setImageResource(context.getResources().getIdentifier("apple_weather_small", "drawable", context.getPackageName())); }
			}
		});
	}
	
	void setOtherSources(Button button) {
		// The stored button is also the one whose bounds onTouchDown tests.
		otherSourcesButton = button;
		otherSourcesButton.setOnClickListener(
		new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAttribution();
			}});
	}
	
}
