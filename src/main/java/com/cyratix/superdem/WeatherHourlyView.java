/*
 * Builds a horizontal strip of hourly forecast columns from
 * ForecastRepository.getInstance().hourlyForecasts, one vertical column per entry, showing a day
 * label, hour, icon, description, humidity, rain or snow, temperature, precipitation chance, a
 * wind arrow and wind speed. The constructor runs initView, attachContext and buildRows, and
 * refresh removes all columns before rebuilding them. While building, it records in
 * midnightIndices the column where each day begins, which WeatherView uses to scroll the strip to
 * a day chosen in the daily list. Formatting helpers turn raw numbers into short text with units,
 * and the icon helper switches to rain variants once the rain amount reaches 0.1.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherHourlyView extends LinearLayout {
	/**
	 * Stored on construction; refresh casts it to Activity, so outside edit mode it must be an
	 * Activity.
	 */
	private Context context = null;
	boolean snowFlag = false;
	boolean rainFlag = false;
	boolean firstHourFlag = true;
	/**
	 * Refilled on every buildRows: the first entry is column 0, followed by each column whose
	 * local hour is 00. When the first forecast is itself at 00, column 0 is added only once
	 * because both conditions share one check. E.g. columns starting at 21:00 give [0, 3, 27,
	 * ...].
	 */
	public ArrayList<Integer> midnightIndices = new ArrayList<Integer>();
	 
	public WeatherHourlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Same weekday coloring as the daily list: dark blue for Saturday, red for Sunday, the normal
	 * text color otherwise, in the device's default time zone.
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
	 * Returns the day of month and weekday only for columns at hour 00, 06, 12 or 18 and an empty
	 * string for all others, so the day name appears four times a day instead of over every
	 * column.
	 */
	String dayLabel (long epoch) {
		String label = "";
		
		Date date = new Date(epoch);
		SimpleDateFormat sdf = new SimpleDateFormat("d日(EEE)", Locale.JAPAN);
		sdf.setTimeZone(TimeZone.getDefault());
		label = sdf.format(date);
		// Without an explicit time zone, SimpleDateFormat uses the default one, so this hour
		// matches the label formatted above.
		SimpleDateFormat sdfHour = new SimpleDateFormat("HH", Locale.US);
		String hourString = sdfHour.format(date);
		if (!(hourString.equals("00") || hourString.equals("06") || 
		    hourString.equals("12") || hourString.equals("18"))) {
			label = "";
		}
		return (label);
	}
	
	/**
	 * The cloudy-to-smoke rewrite runs first, so a cloudy hour with rain of 0.1 or more ends as
	 * cloud_drizzle. E.g. cloud_sun with 0.3 becomes cloud_sun_rain, and cloud_bolt_rain with 0.05
	 * becomes cloud_bolt. Names not listed pass through unchanged, and getIdentifier returns 0
	 * when no drawable matches.
	 */
	int iconResource (String icon, String condition, double precip) {
		String newIcon = icon;
		if (condition.equalsIgnoreCase("cloudy")) {
			newIcon = "smoke";
		}
		if (precip >= 0.1) {
			if (newIcon.equals("cloud") || newIcon.equals("smoke")) {
				newIcon = "cloud_drizzle"; 
			} else if (newIcon.equals("cloud_sun")) {
				newIcon = "cloud_sun_rain"; 
			} else if (newIcon.equals("cloud_moon")) {
				newIcon = "cloud_moon_rain"; 
			} else if (newIcon.equals("cloud_fog") || newIcon.equals("sun_haze")) {
				newIcon = "cloud_drizzle"; 
			} 
		} else {
			if (newIcon.equals("cloud_bolt_rain")) {
				newIcon = "cloud_bolt"; 
			}
		}
		return context.getResources().getIdentifier(newIcon, "drawable", context.getPackageName());
	}
	
	/**
	 * Two-digit local hour plus an hour suffix character, e.g. 7 a.m. gives 07 followed by the
	 * suffix.
	 */
	String hourLabel (long epoch) {
		SimpleDateFormat sdfHour = new SimpleDateFormat("HH", Locale.US);
		sdfHour.setTimeZone(TimeZone.getDefault());
		String hourString = sdfHour.format(new Date(epoch)) + "時";
		return (hourString);
	}
	
	/**
	 * Unlike formatHumidity, rounds to the nearest whole percent: 0.346 gives 35%.
	 */
	String formatPercent (double fraction) {
		String text = String.format(Locale.US, "%.0f", fraction * 100);
		return (text + "%");
	}
	
	/**
	 * Below 0.1 the amount prints with no decimals, so trace amounts read 0mm; from 0.1 to under
	 * 1.0 it keeps one decimal, e.g. 0.46 gives 0.5mm; from 1.0 up it is whole, e.g. 2.6 gives
	 * 3mm.
	 */
	String formatRain (double amount) {
		String text;
		if (amount < 0.1) {
			 text = String.format(Locale.US, "%.0f", amount); 
		} else if (amount < 1.0) {
			 text = String.format(Locale.US, "%.1f", amount); 
		} else {
			 text = String.format(Locale.US, "%.0f", amount); 
		}
		return (text + "mm");
	}
	
	String formatHumidity (double fraction) {
		// Adding 5 before dividing by ten rounds to the nearest ten percent: 0.64 gives 64+5=69,
		// 69/10=6, then 60%.
		int percent = (int)(fraction * 100 + 5);
		percent = percent / 10;
		percent = percent * 10;
		return (String.format(Locale.US, "%d", percent)+"%");
	}
	
	String formatSnow (double amount) {
		String text; 	// input in mm per hour --> cm per hour
		// Under 1.0 the divided value is below 0.1 and prints 0; from 1 to under 10 it keeps one
		// decimal, e.g. 4.0 gives 0.4cm/h; from 10 up it is whole, e.g. 32 gives 3cm/h.
		if (amount < 1.0) {
			 text = String.format(Locale.US, "%.0f", amount / 10f); 
		} else if (amount < 10) {
			 text = String.format(Locale.US, "%.1f", amount / 10f);
		} else {
			 text = String.format(Locale.US, "%.0f", amount / 10f);
		}
		return (text + "cm/h");
	}
	
	String formatCelsius(double t) {
		return String.format(Locale.US, "%.0f", t) + "℃";
	}
	
	String formatWind (double wind) {
		// km/h to m/s: * 1000 / 3600
		return (String.format(Locale.US, "%.0f", wind * 1000.0 / (60 * 60))) + "m/s";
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
	 
	void buildRows (Activity a) {
		float density = context.getResources().getDisplayMetrics().density;
		final ForecastRepository repo = ForecastRepository.getInstance();
		// Cleared so a rebuild starts fresh instead of appending to the previous indices.
		midnightIndices.clear();
		// Rows
		for (int i = 0; i < repo.hourlyForecasts.size(); i++) {
			// column
			Date date = new Date(repo.hourlyForecasts.get(i).time);
			SimpleDateFormat sdfHour = new SimpleDateFormat("HH", Locale.US);
			sdfHour.setTimeZone(TimeZone.getDefault());
			String hour = sdfHour.format(date);
			// Column 0 is always recorded, so a strip that starts mid-day still has an entry for
			// its first day.
			if (hour.equals("00") || (i == 0)) {
				midnightIndices.add(i);
			}
						
			LinearLayout column = new LinearLayout(a);
			// Each column is only as wide as its content, so the scrolling parent's total width is
			// the sum of the column widths.
			LayoutParams columnParams = new LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			column.setLayoutParams(columnParams);
			column.setOrientation(LinearLayout.VERTICAL);

			// day label
			TextView textDay = new TextView(a);
			textDay.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutDay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The 5dp top margin here and the 5dp bottom margin on the wind speed are the column's
			// only vertical padding.
			layoutDay.setMargins((int)(0 * density), (int)(5 * density), (int)(0 * density), (int)(0 * density));
			textDay.setText(dayLabel(repo.hourlyForecasts.get(i).time));
			textDay.setTextSize(16.0f);
			textDay.setTypeface(Typeface.DEFAULT_BOLD);
			textDay.setTextColor(dayColor(repo.hourlyForecasts.get(i).time));
			textDay.setGravity(Gravity.CENTER);
			column.addView(textDay, layoutDay);

			// hour label
			TextView textHour = new TextView(a);
			textHour.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutHour = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutHour.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textHour.setText(hourLabel(repo.hourlyForecasts.get(i).time));
			textHour.setTextSize(18.0f);
			textHour.setTypeface(Typeface.DEFAULT_BOLD);
			textHour.setTextColor(a.getResources().getColor(R.color.superText));
			textHour.setGravity(Gravity.CENTER);
			column.addView(textHour, layoutHour);
			
			// icon
			ImageView imgIcon = new ImageView(a);
			LinearLayout.LayoutParams layoutIcon = new LinearLayout.LayoutParams((int)(80 * density), (int)(80 * density));
			layoutIcon.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			int iconResource;
			// The rain amount, not the precipitation chance, decides whether the rain variant of
			// the icon is shown.
			iconResource = iconResource(repo.hourlyForecasts.get(i).icon,
					          repo.hourlyForecasts.get(i).condition,
					          repo.hourlyForecasts.get(i).rain);
			if (iconResource != 0) {
				imgIcon.setImageResource(iconResource);
			}
			column.addView(imgIcon, layoutIcon);

			// description text
			TextView textDesc = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutDesc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutDesc.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textDesc.setText(repo.hourlyForecasts.get(i).description);
			textDesc.setTextSize(10.0f);
			textDesc.setTypeface(Typeface.DEFAULT_BOLD);
			textDesc.setTextColor(a.getResources().getColor(R.color.superText));
			textDesc.setGravity(Gravity.CENTER);
			column.addView(textDesc, layoutDesc);

			// humidity text
			TextView textHumidity = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutHumidity = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutHumidity.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textHumidity.setText(formatHumidity(repo.hourlyForecasts.get(i).humidity));
			textHumidity.setTextSize(18.0f);
			textHumidity.setTypeface(Typeface.DEFAULT);
			textHumidity.setTextColor(a.getResources().getColor(R.color.superText));
			textHumidity.setGravity(Gravity.CENTER);
			column.addView(textHumidity, layoutHumidity);
			 
			// rain text
			TextView textRain = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutRain = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutRain.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textRain.setTextSize(12.0f);
			textRain.setTypeface(Typeface.DEFAULT);
			
			// Any condition containing snow, in any case, shows the snow amount instead of the
			// rain amount in this slot.
			if (repo.hourlyForecasts.get(i).condition.toLowerCase().contains("snow")) {
				textRain.setText(formatSnow(repo.hourlyForecasts.get(i).snow));
				// The 1.0 threshold is in the raw snow unit; formatSnow shows 1.0 as 0.1cm/h, its
				// first nonzero reading.
				if (repo.hourlyForecasts.get(i).snow >= 1.0) {
					textRain.setTextColor(a.getResources().getColor(R.color.superPurple)); 
				} else {
					textRain.setTextColor(a.getResources().getColor(R.color.superText));   
				}
			} else {			
				textRain.setText(formatRain(repo.hourlyForecasts.get(i).rain));
				// 0.1 is the first amount formatRain shows as nonzero, so every hour that prints
				// above 0mm is highlighted.
				if (repo.hourlyForecasts.get(i).rain >= 0.1) {
					textRain.setTextColor(a.getResources().getColor(R.color.superTextDarkBlue));
				} else {
					textRain.setTextColor(a.getResources().getColor(R.color.superText));
				}
			}
			textRain.setGravity(Gravity.CENTER);
			column.addView(textRain, layoutRain);

			// temp text
			TextView textTemp = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutTemp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutTemp.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textTemp.setText(formatCelsius(repo.hourlyForecasts.get(i).temperature));
			textTemp.setTextSize(18.0f);
			textTemp.setTypeface(Typeface.DEFAULT_BOLD);
			textTemp.setTextColor(a.getResources().getColor(R.color.superText));
			 textTemp.setGravity(Gravity.CENTER);
			column.addView(textTemp, layoutTemp);
			 
			// precip chance text
			TextView textChance = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutChance = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutChance.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(0 * density));
			textChance.setText(formatPercent(repo.hourlyForecasts.get(i).precipChance));
			textChance.setTextSize(12.0f);
			textChance.setTypeface(Typeface.DEFAULT);
			textChance.setTextColor(a.getResources().getColor(R.color.superText));
			textChance.setGravity(Gravity.CENTER);
			column.addView(textChance, layoutChance);

			// wind
			ImageView imgWind = new ImageView(a);
			LinearLayout.LayoutParams layoutWind = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
			// 29dp on each side of the 20dp arrow makes the block 78dp wide, close to the 80dp
			// icon above it.
			layoutWind.setMargins((int)(29 * density), (int)(0 * density), (int)(29 * density), (int)(0 * density));
			imgWind.setImageResource(R.drawable.north_arrow);
			// setRotation turns clockwise in degrees, so a direction of 0 points the north arrow
			// down and a direction of 90 turns it by 270.
			imgWind.setRotation((float)(180 + repo.hourlyForecasts.get(i).windDirection));
			column.addView(imgWind, layoutWind);

			// wind speed
			TextView textWind = new TextView(a);
			textDesc.setBackgroundColor(0x00000000);
			LinearLayout.LayoutParams layoutWindSpeed = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutWindSpeed.setMargins((int)(0 * density), (int)(0 * density), (int)(0 * density), (int)(5 * density));
			textWind.setText(formatWind(repo.hourlyForecasts.get(i).windSpeed));
			textWind.setTextSize(12.0f);
			textWind.setTypeface(Typeface.DEFAULT);
			textWind.setTextColor(a.getResources().getColor(R.color.superText));
			textWind.setGravity(Gravity.CENTER);
			column.addView(textWind, layoutWindSpeed);
			 
			addView (column);
		}
	}
	 
	void initView(Context context) {
		attachContext(context);
	}
 
	void refresh() {
		// Needed because buildRows only appends columns; it also resets midnightIndices through
		// buildRows.
		removeAllViews();
		buildRows((Activity) context);
	}
}
