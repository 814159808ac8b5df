/*
 * Builds a vertical list of daily forecast rows from
 * ForecastRepository.getInstance().dailyForecasts, one row per entry, and reports a tap on a row
 * to an OnValueListener as that row's index. The constructor calls initView, which calls
 * attachContext, which calls buildRows, so the rows reflect whatever the repository holds when the
 * view is inflated. refresh clears all children and rebuilds them from the current repository.
 * Each row is a FrameLayout holding a RelativeLayout of date, icon, description, precipitation
 * chance and low and high temperatures, with a transparent Button laid over it to catch taps.
 * Where a forecast carries an override, its icon, condition, description and precipitation chance
 * replace the base values.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherDailyView extends LinearLayout {
	/**
	 * Stored on construction and used by buildRows and refresh; refresh casts it to Activity, so
	 * outside edit mode it must be an Activity or the cast throws ClassCastException.
	 */
	private Context context = null;
	/**
	 * Read when a row is clicked, not when the row is built, so a listener set after the rows
	 * exist still receives taps; while it is null, taps are ignored.
	 */
	private OnValueListener listener = null;
	 
	/**
	 * Ids for the six children of a row. Each row has its own RelativeLayout, so reusing the same
	 * ids in every row still resolves the RIGHT_OF and LEFT_OF rules against siblings in that one
	 * row.
	 */
	private final int dateViewId = 1;
	private final int descViewId = 2;
	private final int iconViewId = 3;
	private final int precipViewId = 4;
	private final int highTempViewId = 6;
	private final int lowTempViewId = 5;

	public WeatherDailyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Formats the weekday in the Japanese locale, which yields a single character, and returns
	 * dark blue for Saturday, red for Sunday and the normal text color for any other day. The
	 * device's default time zone decides which calendar day the epoch milliseconds fall on.
	 */
	int dayColor(long epoch) {
		Date date = new Date(epoch);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.JAPAN);
		sdf.setTimeZone(TimeZone.getDefault());
		String txtDayOfWeek = sdf.format(date);
		if (txtDayOfWeek.equals("土")) {
			return (getResources().getColor(R.color.superTextDarkBlue));
		}
		if (txtDayOfWeek.equals("日")) {
			return (getResources().getColor(R.color.superRed));
		}
		return (getResources().getColor(R.color.superText));

	}
	
	/**
	 * Maps the condition to a drawable name, compared case-insensitively: mostlycloudy becomes
	 * cloud_sun, cloudy becomes smoke, and any other condition keeps the given icon name.
	 * getIdentifier returns 0 when no drawable has that name, which buildRows treats as no image.
	 * condition must be non-null.
	 */
	int iconResource (String icon, String condition) {
		String newIcon = icon;
		if (condition.equalsIgnoreCase("mostlycloudy")) {
			newIcon = "cloud_sun";
		} else if (condition.equalsIgnoreCase("cloudy")) {
			newIcon = "smoke";
		}
		return context.getResources().getIdentifier(newIcon, "drawable", context.getPackageName());
	}
	
	String formatPercent (double fraction) {
		// Adding 5 before the integer division rounds a 0-to-1 fraction to the nearest ten
		// percent: 0.34 gives 34+5=39, 39/10=3, then 30%; 0.35 gives 40%.
		int percent = (int)(fraction * 100 + 5);
		percent = percent / 10;
		percent = percent * 10;
		return String.format(Locale.US, "%d", percent)+"%";
	}
	
	/**
	 * Rounds to a whole degree with no decimals, e.g. 21.6 gives 22 followed by the Celsius sign.
	 */
	String formatCelsius(double t) {
		return String.format(Locale.US, "%.0f", t) + "℃";
	}
	
	void attachContext(Context context) {
		this.context = context;
		// Skipping buildRows in edit mode keeps the layout editor from casting its context to
		// Activity and reading the repository.
		if (!isInEditMode()) {
			Activity a = (Activity) context;
			buildRows(a);
		}
	}
	 
	/**
	 * Appends rows and never removes existing ones, so a rebuild must clear the children first, as
	 * refresh() does. density converts dp to pixels: 60dp at density 2.0 is 120px.
	 */
	void buildRows (Activity a) {
		float density = context.getResources().getDisplayMetrics().density;
		// Declared final so the click listeners created below can read the repository's current
		// size at tap time.
		final ForecastRepository repo = ForecastRepository.getInstance();

		// Rows
		for (int i = 0; i < repo.dailyForecasts.size(); i++) {
			// Frame 
			FrameLayout frame = new FrameLayout(a);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			frame.setLayoutParams(frameParams);
			RelativeLayout rl = new RelativeLayout(a);
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(rowParams);

			// date text
			TextView textDate = new TextView(a);
			textDate.setBackgroundColor(0x00000000);
			// The date column has a fixed 60dp width, so the icon placed RIGHT_OF it starts at the
			// same x in every row.
			RelativeLayout.LayoutParams layoutTextDate = new RelativeLayout.LayoutParams(
					(int)(60 * density), ViewGroup.LayoutParams.MATCH_PARENT);
			layoutTextDate.setMargins((int)(10 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			layoutTextDate.addRule(RelativeLayout.ALIGN_PARENT_START);
			layoutTextDate.addRule(RelativeLayout.CENTER_VERTICAL);
			// dd(E) in the Japanese locale gives a two-digit day of month followed by the weekday
			// in parentheses.
			SimpleDateFormat sdf = new SimpleDateFormat("dd(E)", Locale.JAPAN);
			sdf.setTimeZone(TimeZone.getDefault());
			String label = sdf.format(new Date(repo.dailyForecasts.get(i).time));
			textDate.setText(label);
			textDate.setTextSize(16.0f);
			textDate.setTypeface(Typeface.DEFAULT_BOLD);
			textDate.setTextColor(dayColor(repo.dailyForecasts.get(i).time));
			textDate.setGravity(Gravity.CENTER_VERTICAL);
			// The icon's RIGHT_OF rule refers to this id, so the date must keep it.
			textDate.setId(dateViewId);
			rl.addView(textDate, layoutTextDate);

			// icon
			ImageView imgIcon = new ImageView(a);
			RelativeLayout.LayoutParams layoutIcon = new RelativeLayout.LayoutParams((int)(60 * density), (int)(60 * density));
			layoutIcon.addRule(RelativeLayout.RIGHT_OF,dateViewId);
			layoutIcon.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutIcon.setMargins((int)(0 * density), (int)(0 * density), 
					(int)(0 * density), (int)(0 * density));

			int iconResource;
			String icon = repo.dailyForecasts.get(i).icon;
			// The icon and the condition are taken from the override separately, because
			// iconResource may replace the icon based on the condition.
			if (repo.dailyForecasts.get(i).override != null) {
				icon = repo.dailyForecasts.get(i).override.icon;
			}
			String condition = repo.dailyForecasts.get(i).condition;
			if (repo.dailyForecasts.get(i).override != null) {
				condition = repo.dailyForecasts.get(i).override.condition;
			}
			iconResource = iconResource(icon, condition);
			// 0 means no drawable matched, so the ImageView is left empty instead of being given
			// an invalid resource id.
			if (iconResource != 0) {
				imgIcon.setImageResource(iconResource);
			}
			imgIcon.setId(iconViewId);
			rl.addView(imgIcon, layoutIcon);

			//desc text
			TextView textDesc = new TextView(a);

			textDesc.setBackgroundColor(0x00000000);
			RelativeLayout.LayoutParams layoutTextDesc = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutTextDesc.setMargins((int)(0 * density), (int)(0 * density), 
					(int)(10 * density), (int)(0 * density)); //l t r b
			// The description follows the icon, and the precipitation chance follows the
			// description, so these three chain rightward from the date.
			layoutTextDesc.addRule(RelativeLayout.RIGHT_OF, iconViewId);
			layoutTextDesc.addRule(RelativeLayout.CENTER_VERTICAL);
			String desc = repo.dailyForecasts.get(i).description;
			if (repo.dailyForecasts.get(i).override != null) {
				desc = repo.dailyForecasts.get(i).override.description;
			}
			textDesc.setText(desc);
			textDesc.setTextSize(10.0f);
			textDesc.setTypeface(Typeface.DEFAULT_BOLD);
			textDesc.setTextColor(a.getResources().getColor(R.color.superText));
			textDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textDesc.setId(descViewId);
			rl.addView(textDesc, layoutTextDesc);

			//precip chance
			TextView textPrecipChance = new TextView(a);

			textDesc.setBackgroundColor(0x00000000);
			RelativeLayout.LayoutParams layoutPrecipChance = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutPrecipChance.setMargins((int)(0 * density), (int)(0 * density), 
					(int)(0 * density), (int)(0 * density));
			layoutPrecipChance.addRule(RelativeLayout.RIGHT_OF, descViewId);
			layoutPrecipChance.addRule(RelativeLayout.CENTER_VERTICAL);
			double precipChance = repo.dailyForecasts.get(i).precipChance;
			// The overridden precipitation chance still goes through formatPercent, so it is shown
			// rounded to tens.
			if (repo.dailyForecasts.get(i).override != null) {
				precipChance = repo.dailyForecasts.get(i).override.precipChance;
			}
			textPrecipChance.setText(formatPercent(precipChance));
			textPrecipChance.setTextSize(18.0f);
			textPrecipChance.setTypeface(Typeface.DEFAULT);
			textPrecipChance.setTextColor(a.getResources().getColor(R.color.superText));
			textPrecipChance.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textPrecipChance.setId(precipViewId);
			rl.addView(textPrecipChance, layoutPrecipChance);	
			 
			//min temp text
			TextView textMinTemp = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			RelativeLayout.LayoutParams layoutTextMinTemp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutTextMinTemp.setMargins((int)(0 * density), (int)(0 * density), 
					(int)(10 * density), (int)(0 * density));
			// The low temperature is anchored to the left of the high temperature, which is pinned
			// to the parent's end, so both sit at the right edge whatever the description's width.
			layoutTextMinTemp.addRule(RelativeLayout.LEFT_OF, highTempViewId);
			layoutTextMinTemp.addRule(RelativeLayout.CENTER_VERTICAL);
			// Both temperatures come from the base forecast even when an override exists.
			textMinTemp.setText(formatCelsius(repo.dailyForecasts.get(i).lowTemp));
			textMinTemp.setTextSize(18.0f);
			textMinTemp.setTypeface(Typeface.DEFAULT_BOLD);
			textMinTemp.setTextColor(a.getResources().getColor(R.color.superText));
			textMinTemp.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textMinTemp.setId(lowTempViewId);
			rl.addView(textMinTemp, layoutTextMinTemp);	

			//max temp text
			TextView textMaxTemp = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			RelativeLayout.LayoutParams layoutTextMaxTemp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutTextMaxTemp.setMargins((int)(0 * density), (int)(0 * density), 
					(int)(10 * density), (int)(0 * density));
			layoutTextMaxTemp.addRule(RelativeLayout.ALIGN_PARENT_END);
			layoutTextMaxTemp.addRule(RelativeLayout.CENTER_VERTICAL);
			textMaxTemp.setText(formatCelsius(repo.dailyForecasts.get(i).highTemp));
			textMaxTemp.setTextSize(18.0f);
			textMaxTemp.setTypeface(Typeface.DEFAULT_BOLD);
			textMaxTemp.setTextColor(a.getResources().getColor(R.color.superDarkBlue));
			textMaxTemp.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textMaxTemp.setId(highTempViewId);
			rl.addView(textMaxTemp, layoutTextMaxTemp);	

			// The RelativeLayout is added before the button so the button is drawn on top; added
			// without LayoutParams, the button takes FrameLayout's default match-parent size and
			// covers the whole row.
			frame.addView(rl);
			Button weatherBt = new Button(a);
						weatherBt.setBackgroundColor(0x00000000);
						weatherBt.setMaxLines(1);
						weatherBt.setMinimumHeight(0);
						weatherBt.setMinimumWidth(0);
						// The tag carries the row index so the click handler can report which row
						// was tapped.
						weatherBt.setTag(i);
						weatherBt.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View view) {
								Log.d("Debug", "Weather Hourly");
								int idx = (int)view.getTag();
								// The index is checked against the repository's size at tap time,
								// because the list may have changed since this row was built.
								if (idx < 0 || idx >= repo.dailyForecasts.size()) return;
								if (listener != null) {
									listener.onValueChanged(idx);
								}
						    }
						});
			frame.addView(weatherBt);

			addView (frame);
		}
	}
	 
	void initView(Context context) {
		attachContext(context);
	}
 
	void refresh() {
		// Needed because buildRows only appends; without it each refresh would add another full
		// set of rows below the old ones.
		removeAllViews();
		buildRows((Activity) context);
	}
	 
	void setListener (OnValueListener listener) {
		this.listener = listener;
	}
}
