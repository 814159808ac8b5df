/*
 * Dialog that edits panorama settings: ground altitude, a distance and a magnification chosen from
 * fixed lists, and a waypoint toggle. It reports them to the hosting activity through
 * ItemListener.onPanoramaSettings, with code 0 from OK and 1 from Cancel. The trans* fields are
 * passed through unchanged and survive recreation together with the edited values in
 * onSaveInstanceState. The static showing flag lets show() ignore further calls until the fragment
 * resumes.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanoramaSettingsDialog extends DialogFragment {
	/**
	 * Shared by every instance. It is set by show() and cleared in onResume or when showing fails.
	 */
	public static AtomicBoolean showing = new AtomicBoolean(false);
	/**
	 * One of the distanceOptions values. It is multiplied by 1000 before being passed to
	 * validateSettings.
	 */
	int distance = 100;
	/**
	 * Held in the unit that fmt.convertAltitude converts from. It is shown as a whole number in
	 * the display unit.
	 */
	double groundAlt = 2;
	double magnification = 1;
	boolean useWaypoint = false;
	/**
	 * -1 unless a saved state supplies another value. It is passed through to the listener
	 * unchanged.
	 */
	int transIndex = -1;
	String transName = "";
	double transLat = 0;
	double transLon = 0;
	double transAlt = 0;
	private SuperDemApplication app = null;
	private UnitFormatter fmt = UnitFormatter.getInstance();
	/**
	 * Spinner entries. They must match what findDistIndex and findMagIndex format, or the spinner
	 * starts on entry 0.
	 */
	String distanceOptions[] = { "50", "100", "300", "350" };
	String magOptions[] = { "1.0", "1.5", "2.0", "4.0"};
	private EditText altEdit = null;
	private Button altStdButton = null;
	private ImageButton wptCheck = null;
	private Button wptButton = null;
	@SuppressWarnings("unused")
	private TextView titleView = null;
	private TextView altUnitView = null;
	private TextView hintView = null;
	private TextView infoView = null;
	private TextView labelView = null;
	private Spinner distSpinner = null;
	private Spinner magSpinner = null;
	private Bitmap wptIconOn = null;
	private Bitmap wptIconOff = null;
	
	/**
	 * Compares val formatted to one decimal with each option, so 1.5 gives index 1. A value not in
	 * the list, such as 3.0, falls back to 0.
	 */
	int findMagIndex(double val, String options[])
	{
		for(int i=0; i < options.length; i++)
		{
			if (String.format(Locale.US, "%.1f", val).equals(options[i]))
			{
				return i;
			}
		}
		return 0;
	}

	
	/**
	 * Exact string match on the integer, so 300 gives index 2 and 200 falls back to 0.
	 */
	int findDistIndex(int val, String options[])
	{
		for(int i=0; i < options.length; i++)
		{
			if (String.format(Locale.US, "%d", val).equals(options[i]))
			{
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Flips useWaypoint and shows the matching icon, and the flag and the icon always change
	 * together.
	 */
	void toggleWaypoint()
	{
		if (useWaypoint)
		{
	    	BitmapDrawable dr = new BitmapDrawable(getResources(), wptIconOff);
	    	wptCheck.setBackground(dr);
	    	useWaypoint = false;
		}
		else
    	{
	    	BitmapDrawable dr = new BitmapDrawable(getResources(), wptIconOn);
    		wptCheck.setBackground(dr);
	    	useWaypoint = true;
    	}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = null;
        dialog = new Dialog(getActivity());
		app = (SuperDemApplication)getActivity().getApplication();
    	wptIconOn = BitmapFactory.decodeResource(getResources(), R.drawable.wpt_on_icon);
    	wptIconOff = BitmapFactory.decodeResource(getResources(), R.drawable.wpt_pin_icon);
		if (savedInstanceState != null)
		{
			distance = savedInstanceState.getInt("prop_dist");
			groundAlt = savedInstanceState.getDouble("prop_ground");
			magnification = savedInstanceState.getDouble("prop_mag");
			useWaypoint = savedInstanceState.getBoolean("prop_gpswpt");
			transName = savedInstanceState.getString("trans_name");
			transLat = savedInstanceState.getDouble("trans_lat");
			transLon = savedInstanceState.getDouble("trans_lon");
			transAlt = savedInstanceState.getDouble("trans_alt");
			transIndex = savedInstanceState.getInt("trans_index", -1);
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        // The OK listener is null here and is replaced after layout. Cancel reports code 1 with
        // the values as they stand.
        builder.setPositiveButton("OK", null).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Activity activity = getActivity();
                if (activity instanceof ItemListener) {
                    ((ItemListener) activity).onPanoramaSettings(1, transName, transLat, transLon, transAlt, groundAlt, distance, magnification, useWaypoint, transIndex);
                }
            }
        });
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.panoramaprop_layout, null);
        altEdit = (EditText)dialogView.findViewById(R.id.panoramaprop_alt_edit);
        // The int cast truncates the converted altitude toward zero.
        altEdit.setText(String.format(Locale.US, "%d", (int)fmt.convertAltitude(groundAlt, 1)));
        distSpinner = (Spinner)dialogView.findViewById(R.id.panoaramaprop_dist_spinner);
        ArrayAdapter<String> sadapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, distanceOptions);
        sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distSpinner.setAdapter(sadapter);
        distSpinner.setSelection(this.findDistIndex(distance, distanceOptions));
        distSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Unparsable text is only logged, and distance keeps its previous value.
				String str = (String)((Spinner)parent).getSelectedItem();
				try {
					distance = Integer.parseInt(str);
				}
				catch(Exception ignore)
				{
					Log.d("debug", "Invalid Integer");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        altUnitView = (TextView) dialogView.findViewById(R.id.panoramaprop_alt_unit);
        String unit = " (" + fmt.altitudeUnit("m") + ")";
        altUnitView.setText(unit);
        magSpinner = (Spinner)dialogView.findViewById(R.id.panoramaprop_mag_spinner);
        ArrayAdapter<String> madapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, magOptions);
        madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        magSpinner.setAdapter(madapter);
        magSpinner.setSelection(this.findMagIndex(magnification, magOptions));
        magSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String str = (String)((Spinner)parent).getSelectedItem();
				try {
					// A parse failure leaves magnification unchanged.
					magnification = Double.parseDouble(str);
				}
				catch(Exception ignore)
				{
					Log.d("debug", "Invalid Integer");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        wptCheck = (ImageButton) dialogView.findViewById(R.id.panoramaprop_wpt_check);
        BitmapDrawable dr;
        if (useWaypoint)
        	dr = new BitmapDrawable(this.getResources(), wptIconOn);
        else
        	dr = new BitmapDrawable(this.getResources(), wptIconOff);
        wptCheck.setBackground(dr);
        wptCheck.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				toggleWaypoint();
			}
        
        });
        // The text button and the icon both toggle the same flag.
        wptButton = (Button)dialogView.findViewById(R.id.panoramaprop_wpt_button);
        wptButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				toggleWaypoint();
			}
         });
        altStdButton = (Button) dialogView.findViewById(R.id.panoramaprop_alt_std);
        altStdButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				// Resets to the same 2.0 that groundAlt starts with and refreshes the field in
				// display units.
				groundAlt = 2.0;
				if (altEdit != null)
					altEdit.setText(String.format(Locale.US, "%d", (int)fmt.convertAltitude(groundAlt, 1)));
			}});
        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        // An AlertDialog's buttons exist only once it is shown, so the OK handler is attached at
        // the first global layout. This replaces the default handler, which would dismiss the
        // dialog without validating.
        altEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        				
			@Override
			public void onGlobalLayout() {
				((AlertDialog)(alertDialog)).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingsStore.getInstance();
						try
						{
							// Text that does not parse keeps the previous groundAlt.
							double val = Double.parseDouble(altEdit.getText().toString());
							groundAlt = fmt.fromDisplayAltitude(val, 1);
						}
						catch(Exception ignore)
						{
							
						}
						Activity activity = getActivity();
	                	if (activity instanceof ItemListener)
	                	{
	                		ItemListener listener = (ItemListener)activity;
	                		if (app != null)
	                		{
	                			PanoramaRenderer renderer = app.panoramaRenderer;
	                			// A failed check sends its message to the listener and closes the
	                			// dialog without reporting any settings.
	                			FileNames.StringResult retval = renderer.validateSettings(groundAlt, (double)distance * 1000, magnification);
	                			if (retval.success == false)
	                			{
	                				listener.onMessage(retval.value);
		                			alertDialog.dismiss();
		                			return;
	                			}
	                		}
		                	// The settings are reported only when the activity is an ItemListener.
		                	// The dialog is dismissed in either case.
		                	listener.onPanoramaSettings(0, transName, transLat, transLon, transAlt, groundAlt, distance, magnification, useWaypoint, transIndex);
                			
	                	}
	                	alertDialog.dismiss();
						return;    					

					}
				});
				// Unregister avoid calling multiple times
				altEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
        dialog = alertDialog;
        return dialog;
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    // Releases the guard once the fragment is running, so the flag only blocks show calls made
	    // before that.
	    showing.set(false);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{	
		super.onSaveInstanceState(bundle);
		bundle.putInt("prop_dist", distance);
		bundle.putDouble("prop_ground", groundAlt);
		bundle.putDouble("prop_mag", magnification);
		bundle.putBoolean("prop_gpswpt", useWaypoint);
		bundle.putString("trans_name", transName);
		bundle.putDouble("trans_lat", transLat);
		bundle.putDouble("trans_lon", transLon);
		bundle.putDouble("trans_alt", transAlt);
		bundle.putInt("trans_index", transIndex);
	}
	
	@Override
	public void show (FragmentManager manager, String tag)
	{
	    // getAndSet checks and sets the flag in one atomic step. If it was already set, this call
	    // returns without showing.
	    if (showing.getAndSet(true)) return;
	    try
	    {
	    	super.show(manager, tag);
	    }
	    catch(Exception x)
	    {
	    	// Clears the flag after a failed show so later attempts are not blocked.
	    	showing.set(false);
	    	return;
	    }
	}
}
