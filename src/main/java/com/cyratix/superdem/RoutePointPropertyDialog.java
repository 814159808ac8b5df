/*
 * Builds an editor dialog for one track point. It offers editable name, reading, memo and altitude
 * fields, a read-only coordinate line in the format chosen by coordinateFormat, the timestamp and
 * an icon picker. On OK the text fields are copied into point; an empty name then shows an error
 * and keeps the dialog open. Otherwise the activity is notified through PointSelectionListener,
 * and the icon may be stored as the preferred default. The point replaces a track store entry when
 * replaceIndex is not -1, and the map is redrawn. The point and the indices are saved in and
 * restored from instance state.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RoutePointPropertyDialog extends DialogFragment{
	
	/**
	 * Starts as a placeholder whose leading numeric values are -9999.0 and whose time is the
	 * moment of construction. OK and the icon picker write into this same object.
	 */
	TrackPoint point;
	/**
	 * replaceIndex of -1 skips writing back to the track store. replacePoint goes both to the
	 * store and to onPointSelected, and completionType goes only to onPointSelected.
	 */
	int replaceIndex, replacePoint, completionType;
	boolean unusedFlag;
	String unusedText;
	
	private IconProvider iconProvider;

	private TrackStore routeRepository;

	private MapControl mapControl;

	private UnitFormatter unitFormatter;
	
	/**
	 * When true, OK saves the chosen icon under the RoutePointProperty.defaulticon preference.
	 */
	boolean useDefaultIcon;
	int defaultIcon;

	/**
	 * Values 0 to 4 pick a coordinate format in formatNames order; any other value leaves both
	 * coordinate parts empty. It is not saved with instance state, so after recreation it reverts
	 * to 0.
	 */
	int coordinateFormat;
	String[] formatNames;

	private EditText nameEdit=null;

	private EditText altEdit=null;
	private EditText yomiEdit=null;
	private EditText memoEdit=null;
	private TextView latLonView=null;
	private TextView dateView=null;
	private Bitmap UnUsedBitmap;
	private ImageView iconImage=null;
	private Button iconButton=null;
	private Button nameClearButton=null;
	private Button yomiClearButton=null;
	private Button altClearButton=null;
	private Button memoClearButton=null;

	public RoutePointPropertyDialog(){
    	point=new TrackPoint(-9999.0,-9999.0,-9999.0,-9999.0,-9999.0,(new Date()).getTime(),-1,"","","",-1,(byte)0,"");
    	replaceIndex=-1;
    	replacePoint=-1;
    	completionType=0;
    	unusedFlag=false;
     	unusedText="";
     	iconProvider=null;
     	routeRepository=null;
     	mapControl=null;
     	unitFormatter=UnitFormatter.getInstance();
    	useDefaultIcon=false;
    	defaultIcon=901001;
    	coordinateFormat=0;
    	formatNames=new String[]{"度分秒","度分","度","UTM","MGRS"};
    	nameEdit=null;
    	altEdit=null;
    	yomiEdit=null;
    	memoEdit=null;
    	latLonView=null;
    	dateView=null;
    	UnUsedBitmap=null;
    	iconImage=null;
    	iconButton=null;
    	nameClearButton=null;
    	yomiClearButton=null;
    	altClearButton=null;
    	memoClearButton=null;
	}

	/**
	 * The alert's OK button only closes the alert, leaving the editor open for another attempt.
	 */
	void showEmptyNameError(final Context ac){
    	final Context ctx=ac;
    	
		new AlertDialog.Builder(ctx,R.style.StandardAlertDialog)
				.setTitle("名称の未入力")
				.setMessage("名称を入力してください。")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})				
				.show();
	}
			
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog custom=new Dialog(getActivity());
		// The collaborators are read from the application on every creation and are not saved, so
		// they are available again after recreation.
		final SuperDemApplication app=(SuperDemApplication)getActivity().getApplication();
	    iconProvider=app.iconProvider;

    	routeRepository=app.trackStore;
	    mapControl=app.mapControl;
	    
		// Restoring overwrites the placeholder point, so confirmed edits and icon picks survive
		// recreation. Point fields not listed here keep their constructor values.
		if(savedInstanceState!=null){
			point.name=savedInstanceState.getString("prop.name");
			point.reading=savedInstanceState.getString("prop.yomi");
			point.memo=savedInstanceState.getString("prop.memo");
			point.latitude=savedInstanceState.getDouble("prop.lat");
			point.longitude=savedInstanceState.getDouble("prop.lon");
			point.altitude=savedInstanceState.getDouble("prop.alt");
			point.heading=savedInstanceState.getDouble("prop.heading");
			point.time=savedInstanceState.getLong("prop.time");
			point.icon=savedInstanceState.getInt("prop.icon");
			point.comment=savedInstanceState.getString("prop.speech");
			useDefaultIcon=savedInstanceState.getBoolean("useDefaultIcon");
	    	defaultIcon=savedInstanceState.getInt("defaultIcon");
	    	completionType=savedInstanceState.getInt("completionType");
	    	replaceIndex=savedInstanceState.getInt("replace_index");
	    	replacePoint=savedInstanceState.getInt("replace_point");
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MapMuxDialogStyle);
	    // The positive button starts without a listener and is given one after layout. The
	    // negative button closes the dialog without writing anything back.
	    builder.setPositiveButton("OK", null)
	           .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });
	    // Get the layout inflater
	    LayoutInflater inflater = (LayoutInflater) getActivity()
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View CV=inflater.inflate(R.layout.routepointprop_layout, null);
	    nameEdit=(EditText)CV.findViewById(R.id.routepointprop_name_edit);
	    nameEdit.setText(point.name);
	    altEdit=(EditText)CV.findViewById(R.id.routepointprop_alt_edit);
	    // Two decimals in Locale.US always use a dot separator, which Float.parseFloat can read
	    // back on OK.
	    String altStr=String.format(Locale.US,"%.2f",unitFormatter.convertAltitude(point.altitude,1));
	    altEdit.setText(altStr);
	    yomiEdit=(EditText)CV.findViewById(R.id.routepointprop_yomi_edit);
	    yomiEdit.setText(point.reading);
	    memoEdit=(EditText)CV.findViewById(R.id.routepointprop_memo_edit);
	    memoEdit.setText(point.memo);
	    latLonView=(TextView)CV.findViewById(R.id.routepointprop_latlon_content);
	    
	    FileNames.DmsDetailed latParts=FileNames.toDmsDetailed(point.latitude);
	    FileNames.DmsDetailed lonParts=FileNames.toDmsDetailed(point.longitude);
	    FileNames.DecimalCoord latDeg=FileNames.toDegreeDecimal(point.latitude);
	    FileNames.DecimalCoord lonDeg=FileNames.toDegreeDecimal(point.longitude);
	
	/*	
		DMSパラメータ
		degree:度数
		min:分
		sec:秒
		hsec:百分秒(秒の小数点+2桁)
	*/

	    GeoConverter gconv=new GeoConverter();
	    // The grid values are computed for every format, but only cases 3 and 4 read them.
	    gconv.selectZone(point.latitude,point.longitude);
	    FileNames.LatLon ll=gconv.toGrid(point.latitude,point.longitude);
	    double lat=ll.lat;
	    double lon=ll.lon;
	    // A negative value is raised by 10000000.0 before computeSquare, so -1200000.0 becomes
	    // 8800000.0. Case 3 also receives this shifted value.
	    if(lat<0.0)lat+=10000000.0;
	    String zonestr=gconv.zoneName;
	    gconv.computeSquare(lat,lon);
	    String bandstr=gconv.squareLetters;
	    int e=gconv.squareEasting;
	    int n=gconv.squareNorthing;
	    
		String lat_str="";
		String lon_str="";
	    // Cases 0 and 1 format the parts split out above, and case 2 formats the raw latitude and
	    // longitude. Cases 3 and 4 build a single grid string that lat_str and lon_str both
	    // receive.
	    switch(coordinateFormat){
	      case 0:
    	    lat_str=FileNames.formatDms(latParts.degrees,latParts.minutes,latParts.seconds,latParts.hundredths,latParts.sign,true);
    	    lon_str=FileNames.formatDms(lonParts.degrees,lonParts.minutes,lonParts.seconds,lonParts.hundredths,lonParts.sign,false);
	        break;
	      case 1:
      	        lat_str=FileNames.formatDegreesMinutes(latDeg.degrees, latDeg.minutes, latDeg.sign,true);
      	        lon_str=FileNames.formatDegreesMinutes(lonDeg.degrees, lonDeg.minutes, lonDeg.sign,false);
	        break;
	      case 2:
    	    	  lat_str=FileNames.formatCoordinate(point.latitude,true);
    	    	  lon_str=FileNames.formatCoordinate(point.longitude,false);
	          break;
	      case 3:
	        lat_str=FileNames.formatGridLabel(zonestr,lon,lat);
	        lon_str=FileNames.formatGridLabel(zonestr,lon,lat);
	          break;
	      case 4:
	        lat_str=FileNames.formatMeshLabel(zonestr,bandstr,e,n);
	        lon_str=FileNames.formatMeshLabel(zonestr,bandstr,e,n);
	          break;
	    }
	    String latlon="";
	    // Grid formats produce one combined label, so only lat_str is shown; the other formats
	    // join the two parts with a space.
	    if(coordinateFormat!=3 && coordinateFormat!=4)latlon=lat_str+" "+lon_str;
	    else latlon=lat_str;
	    latLonView.setText(latlon);
	    dateView=(TextView)CV.findViewById(R.id.routepointprop_date_content);
	    // Locale.US keeps the digits ASCII, and the default time zone shows point.time as local
	    // time; for example, 0 ms prints as 1970/01/01 09:00:00 in a UTC+9 zone.
	    SimpleDateFormat sdf1=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
	    sdf1.setTimeZone(TimeZone.getDefault());
	    String dateStr=sdf1.format(new Date(point.time));
	    dateView.setText(dateStr);
	  
	    iconImage=(ImageView)CV.findViewById(R.id.routepointprop_icon_image);
	    iconImage.setImageBitmap(iconProvider.getIconBitmap(point.icon));
	    iconButton=(Button)CV.findViewById(R.id.routepointprop_icon_button);
	    iconButton.setBackground(getResources().getDrawable(R.drawable.transparent_button));
	    iconButton.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	           FragmentManager fManager=getFragmentManager();
	           IconListDialog idialog=new IconListDialog();
	           idialog.iconSource=iconProvider;
	           // A picked icon goes into point at once, so it is saved on recreation even before
	           // OK. It reaches the track store only through OK.
	           idialog.setListener(new OnToggleListener(){
	               public void onToggled(boolean status,int value){
	            	   if(status){
	                     point.icon=value;
	                     iconImage.setImageBitmap(iconProvider.getIconBitmap(point.icon));
	                   }
	               }
	           });
	           idialog.show(fManager,"G");
	      }
	    });
	    builder.setView(CV);
	    final AlertDialog dialog=builder.create();
	    // The positive button exists only once the dialog is laid out, so its listener is attached
	    // on the first layout pass. Replacing the listener this way stops the automatic dismissal,
	    // which lets an empty name keep the dialog open.
	    nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
	      @Override
	      public void onGlobalLayout() {
	      dialog.getButton(Dialog.BUTTON_POSITIVE)
	            .setOnClickListener(new View.OnClickListener() {
	               @Override
	               public void onClick(View view){
		                  SettingsStore.getInstance();
		                  String cur;
		                  cur=nameEdit.getText().toString();
		                  point.name=cur;
		                  cur=yomiEdit.getText().toString();
		                  point.reading=cur;
		                  cur=memoEdit.getText().toString();
		                  point.memo=cur;
		                  cur=altEdit.getText().toString();
		                  try{
		                    // The entered altitude is converted back from display units. Text that
		                    // fails to parse, including an empty field left by the clear button,
		                    // sets the altitude to 0.0.
		                    point.altitude=unitFormatter.fromDisplayAltitude(Float.parseFloat(cur), 1);
		                  }
		                  catch(Exception ignored){
		                    point.altitude=0.0;
		                  }
		                  // Name, reading, memo and altitude are written into point before this
		                  // check, so a rejected OK still keeps those edits in point and in saved
		                  // state.
		                  if(point.name.equals("")){
		                    showEmptyNameError(getActivity());
		                 }
		                  else{
		                	  Activity mac=getActivity();
		                	  // The activity is notified only if it implements
		                	  // PointSelectionListener; otherwise this step is skipped.
		                	  if(mac instanceof  PointSelectionListener){
		                		  PointSelectionListener rc=(PointSelectionListener) mac;
		                		  rc.onPointSelected(point, replacePoint, completionType);
		                	  }
			                  if(useDefaultIcon){
			                	  SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		                          SharedPreferences.Editor editor=pref.edit();
		                          editor.putInt("RoutePointProperty.defaulticon",point.icon);
		                          editor.apply();
			                  }
	                 		// The map is redrawn and the dialog dismissed whether or not the store
	                 		// was updated.
	                 		if(replaceIndex!=-1){
	                 			routeRepository.replaceTrackPoint(replaceIndex,replacePoint,point);
	                 		}
	 	                    mapControl.redraw();
		                    dialog.dismiss();
		                  }
	              }
	           });
	        // Removing the listener means the button is set up once, not on every layout pass.
	        nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	      }// end of onGlobalLayout //
	    });
	    	    
	    // Each clear button only empties its field, and nothing reaches point until OK.
	    nameClearButton=(Button)CV.findViewById(R.id.routepointprop_name_clear);
	    nameClearButton.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	        nameEdit.setText("");
	      }
	    });
	    altClearButton=(Button)CV.findViewById(R.id.routepointprop_alt_clear);
	    altClearButton.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	         altEdit.setText("");
	      }
	    });
	    yomiClearButton=(Button)CV.findViewById(R.id.routepointprop_yomi_clear);
	    yomiClearButton.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	         yomiEdit.setText("");
	      }
	    });
	    memoClearButton=(Button)CV.findViewById(R.id.routepointprop_memo_clear);
	    memoClearButton.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	        memoEdit.setText("");
	      }
	    });
	    
	    // Create the AlertDialog object and return it
	    return dialog;
	}

  	@Override
	public void onSaveInstanceState(Bundle outState){
		// Saves the fields of point, which change only on OK or an icon pick, together with the
		// flags and indices, under the keys that onCreateDialog reads back.
		super.onSaveInstanceState(outState);
		outState.putString("prop.name",point.name);
		outState.putString("prop.yomi",point.reading);
		outState.putString("prop.memo",point.memo);
		outState.putDouble("prop.lat",point.latitude);
		outState.putDouble("prop.lon",point.longitude);
		outState.putDouble("prop.alt", point.altitude);
		outState.putDouble("prop.heading",point.heading);
		outState.putLong("prop.time",point.time);
		outState.putInt("prop.icon",point.icon);
		outState.putString("prop.speech",point.comment);
		outState.putBoolean("useDefaultIcon",useDefaultIcon);
    	outState.putInt("defaultIcon",defaultIcon);
    	outState.putInt("completionType",completionType);
    	outState.putInt("replace_index",replaceIndex);
    	outState.putInt("replace_point",replacePoint);
	}

}
