/*
 * Edits one waypoint inside an AlertDialog built by onCreateDialog. The working state lives in
 * fields such as prop, photoUris and replaceIndex. onSaveInstanceState writes that state to a
 * Bundle, and onCreateDialog reads it back before binding it to the views. The position is shown
 * in one of five formats chosen by positionType, and a coordinate edit arrives through
 * onSelection. Photos from the document picker, the nearby picker or the camera come back through
 * onActivityResult into photoUris. On OK the point is added to or replaced in the TrackStore, the
 * map overlays are redrawn and a WaypointEditListener host activity is notified.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The CoordinateEntryListener side is onSelection, which takes a coordinate in the current
 * positionType and writes it into prop.
 */
public class WaypointPropertyDialog extends DialogFragment implements CoordinateEntryListener {
	/**
	 * Working copy of the point being edited. Every field and listener writes into it, and it is
	 * the object the OK handler passes to addWaypoint or replaceWaypoint.
	 */
	Waypoint prop = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);

	/**
	 * Photo list of this edit session. From API 29, onCreateDialog refills it from
	 * prop.attachments when photo permission is held. PhotoListView is given this same list
	 * object, and OK copies it back into prop.attachments.
	 */
	ArrayList<PhotoLink> photoUris = new ArrayList<>();
	/**
	 * -1 makes OK add a new point; any other value is the index handed to replaceWaypoint.
	 * fetchAltitude also skips its lookup when this is not -1.
	 */
	int replaceIndex = -1;

	/**
	 * Passed unchanged to onWaypointSaved and kept across recreation through the Bundle.
	 */
	int completionType = 0;
	/**
	 * When set, and the saved name equals a non-empty originalName, saving a new point also
	 * advances the store's waypoint counter.
	 */
	boolean hasOriginalName = false;
	String originalName = "";

	/**
	 * Only element 0 is read. On API 29+, false sends the photo buttons to the activity's
	 * permission request. True lets photoUris load from prop.attachments and lets OK clear them.
	 * Null skips both checks.
	 */
	boolean[] photoPermissions = null;

	private IconProvider iconProvider = null;
	private TrackStore waypointStore = null;
	private MapControl mapControl = null;
	/**
	 * Set by loadDefaultIcon; while true, OK stores whatever icon prop ends with as the new
	 * default under the same preference key.
	 */
	boolean useDefaultIcon = false;
	/**
	 * Fallback used by loadDefaultIcon when no default icon has been saved yet.
	 */
	int defaultIcon = 901001;

	// 0: DMS, 1: DM, 2: degrees, 3: UTM, 4: MGRS
	int positionType = 0;

	/**
	 * Button labels indexed by positionType, so there must be five entries to match the 0 to 4
	 * cycle of the type button.
	 */
	String[] coordFormatLabels = {"\u5ea6\u5206\u79d2", "\u5ea6\u5206", "\u5ea6", "UTM", "MGRS"};

	private EditText nameEdit = null;
	/**
	 * Package-private because AltitudeCallback writes fetched elevations into this field.
	 */
	EditText altitudeEdit = null;
	private EditText yomiEdit = null;
	private EditText memoEdit = null;
	private EditText alarmSpeechEdit = null;
	private Button positionTypeButton = null;
	private Button positionDat1Button = null;
	private Button positionDat2Button = null;
	private TextView dateText = null;
	private TextView alarmText = null;
	private TextView alarmSpeechText = null;
	private TextView alarmSpeechText2 = null;

	private Bitmap blankBitmap = null;

	private ImageButton alarmCheckButton = null;
	private ImageButton alarmSpeechPlayButton = null;

	private ImageView iconImage = null;
	private Button iconButton = null;
	private Bitmap alarmOnBitmap = null;
	private Bitmap alarmOffBitmap = null;
	private Bitmap alarmSpeechBitmap = null;

	private Button loadPhotoButton = null;
	private Button cameraButton = null;

	private Button nameClearButton = null;
	private Button yomiClearButton = null;
	private Button altitudeClearButton = null;
	private Button memoClearButton = null;
	private Button altitudeReadButton = null;

	private ImageButton folderImageButton = null;
	private Button folderButton = null;
	private Bitmap folderBitmap = null;

	private PhotoListView photoHelper = null;

	/**
	 * Temp file the camera writes into. takePhoto sets it, and onActivityResult reads it back for
	 * request 28.
	 */
	private File cameraFile = null;

	/**
	 * The code calls selectZone before toGrid, and computeSquare before reading squareLetters,
	 * squareEasting and squareNorthing, because those results are taken from the converter's
	 * fields.
	 */
	private GeoConverter coordConverter = new GeoConverter();

	private View contentView = null;

	/**
	 * Used in both directions with mode 1. convertAltitude formats prop.altitude for the field,
	 * and fromDisplayAltitude turns the field's text back into prop.altitude on OK.
	 */
	UnitFormatter numberFormatter = UnitFormatter.getInstance();

	/**
	 * Becomes true only when the alarm is switched on and stays true if it is switched off again.
	 * While true, OK refreshes the navigator and saves the settings.
	 */
	private boolean changePointAlarm = false;

	/**
	 * Inserts the row with IS_PENDING=1 and clears the flag only after the bytes are written, so
	 * other apps never see a half-written image. Returns null when external storage is not
	 * mounted or the bytes cannot be written. Only the API 29+ camera path calls this.
	 */
	private Uri saveImageBytes(byte[] data) {
		if ( !isExternalStorageMounted() ) return null;

		ContentValues contentValues = new ContentValues();
		contentValues.put( MediaStore.Images.Media.IS_PENDING, 1);
		ContentResolver contentResolver = getActivity().getContentResolver();
		// The row is created empty and pending; the bytes then go in through openOutputStream on
		// the same uri.
		Uri uri = contentResolver.insert( MediaStore.Images.Media.getContentUri("external_primary"), contentValues );

		try ( OutputStream os = getActivity().getContentResolver().openOutputStream(uri) ) {
			DataOutputStream dataOutputStream = new DataOutputStream(os);
			dataOutputStream.write(data);
			dataOutputStream.flush();
			dataOutputStream.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
			// Deleting the pending row on a write failure keeps an empty entry out of the media
			// store.
			contentResolver.delete( uri, null, null );
			return null;
		}

		// The values are cleared so that the update changes only IS_PENDING, setting it to 0 to
		// publish the finished image.
		contentValues.clear();
		contentValues.put( MediaStore.Images.Media.IS_PENDING, 0 );
		contentResolver.update( uri, contentValues, null, null );
		
		return uri;
	}

	/**
	 * Popup with two sources. selectFromAll opens the document picker (request 27), and
	 * selectFromNearby opens PhotoCustomPickerActivity (request 31). Both results land in
	 * onActivityResult.
	 */
	private void showLoadMenu(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v );
		popup.getMenuInflater().inflate(R.menu.waypointpropertyview_menu, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch ( item.getItemId() ) {
				case R.id.selectFromAll:
					pickPhotos();
					return true;
				case R.id.selectFromNearby:
					pickFromNearby();
					return true;
				default:
					return false;
				}
			}
		});
		
		popup.show();		
	}
	
	/**
	 * Names the file JPEG_ plus a timestamp to the second; createTempFile then adds its own unique
	 * part before .jpg.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		// Deleting and recreating temp/image before each capture leaves only the newest capture
		// file in that folder.
		FileNames.deleteFilesEntry("temp", "image");
		FileNames.ensureNestedFilesDir("temp", "image");
		File storageDir = FileNames.getFilesFile("temp", "image");
		
		File imageFile = File.createTempFile(
				imageFileName,
				".jpg",
				storageDir
				);

		return imageFile;
	}
	
	/**
	 * Returns null when the file cannot be opened or fully read. The array length is the file length cast
	 * to int.
	 */
	private byte [] readFileBytes(File file) {
		int size = (int)file.length();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
		} catch ( Exception ex ) {
			return null;
		}

		BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
		DataInputStream dataInputStream = new DataInputStream(inputStream);

		byte [] data = new byte[size];
		try {
			// readFully throws if the file holds fewer than size bytes, and the catch turns that
			// into null. The finally closes the chained streams in both cases.
			dataInputStream.readFully( data, 0, size );
		} catch ( Exception ex ) {
			return null;
			
		} finally {
			try {
				dataInputStream.close();
			} catch ( Exception ex ) {
			}
		}
		
		return data;
	}
	
	/**
	 * With EXTRA_ALLOW_MULTIPLE, a single pick comes back in getData and several picks in
	 * getClipData; addPickedPhotos handles the two cases separately. The persistable-permission
	 * flag is needed for addPickedPhotos to take long-term access to each uri. The request code is
	 * 27.
	 */
	void pickPhotos() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        
        startActivityForResult(Intent.createChooser(intent, "\u5199\u771f\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044"), 27);		
	}
	
	/**
	 * Builds the same text the position buttons show for the current positionType and puts it on
	 * the clipboard, then repeats it in an alert. Every path returns true, which consumes the long
	 * click.
	 */
	public boolean copyCoordinates() {
		FileNames.DmsDetailed dmsLat = FileNames.toDmsDetailed(prop.latitude);
		FileNames.DmsDetailed dmsLon = FileNames.toDmsDetailed(prop.longitude);
		FileNames.DecimalCoord ddmLat = FileNames.toDegreeDecimal(prop.latitude);
		FileNames.DecimalCoord ddmLon = FileNames.toDegreeDecimal(prop.longitude);


		coordConverter.selectZone( prop.latitude, prop.longitude );
		FileNames.LatLon latLonForUtm = coordConverter.toGrid( prop.latitude, prop.longitude );

		double sourceLatitude = latLonForUtm.lat;
		double sourceLongitude = latLonForUtm.lon;

		// A negative northing from toGrid is shifted by the UTM southern false northing of
		// 10,000,000 m, so -1,000,000 becomes 9,000,000 before formatting and square lookup.
		if ( sourceLatitude < 0.0 ) sourceLatitude += 10000000.0;

		String bundleZoneName = coordConverter.zoneName;
		String productGridCode;
		int productGridRow, productGridColumn;

		coordConverter.computeSquare( sourceLatitude, sourceLongitude );
		productGridCode = coordConverter.squareLetters;
		productGridRow = coordConverter.squareEasting;
		productGridColumn = coordConverter.squareNorthing;
		String strLatitude = "";
		String strLongitude = "";
		// Formats 3 and 4 put the whole grid label in strLatitude. The second switch leaves
		// strLongitude empty for them, so the comma join below is skipped.
		switch ( positionType ) {
		case 0:
			strLatitude = FileNames.formatDms( dmsLat.degrees, dmsLat.minutes, dmsLat.seconds, dmsLat.hundredths, dmsLat.sign, true );
			break;
		case 1:
			strLatitude = FileNames.formatDegreesMinutes(ddmLat.degrees, ddmLat.minutes, ddmLat.sign, true);
			break;
		case 2:
			strLatitude = FileNames.formatCoordinate(prop.latitude, true );
			break;
		case 3:
			strLatitude = FileNames.formatGridLabel(bundleZoneName, sourceLongitude, sourceLatitude);
			break;
		case 4:
			strLatitude = FileNames.formatMeshLabel(bundleZoneName, productGridCode, productGridRow, productGridColumn);
			break;
		}
		switch ( positionType ) {
		case 0:
			strLongitude = FileNames.formatDms( dmsLon.degrees, dmsLon.minutes, dmsLon.seconds, dmsLon.hundredths, dmsLon.sign, false );
			break;
		case 1:
			strLongitude = FileNames.formatDegreesMinutes(ddmLon.degrees, ddmLon.minutes, ddmLon.sign, false);
			break;
		case 2:
			strLongitude = FileNames.formatCoordinate(prop.longitude, false );
			break;
		case 3:
		case 4:
			break;
		}
		
		// For formats 0 to 2 the result is latitude and longitude joined by a comma; for UTM and
		// MGRS it is the grid label alone.
		if ( !strLongitude.equals("") ) strLatitude += "," + strLongitude;
		
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service the method still returns true so the long click is consumed,
		// and no message is shown.
		if ( clipboard == null ) return true;
		
		ClipData clipData = ClipData.newPlainText("", strLatitude);
		clipboard.setPrimaryClip(clipData);

		String strMessage = "\u30af\u30ea\u30c3\u30d7\u30dc\u30fc\u30c9\u306b\u30b3\u30d4\u30fc\u3057\u307e\u3057\u305f\n\n" + strLatitude;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog );
		alertDialog.setTitle("\u30af\u30ea\u30c3\u30d7\u30dc\u30fc\u30c9").setMessage( strMessage )
		.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show(); 

		return true;
	}
	
	void pickFromNearby() {
		// Sends the point's coordinates as lat and lon. The picker's selectedImageUris come back
		// under request 31.
		Intent intent = new Intent( getActivity(), PhotoCustomPickerActivity.class );

		intent.putExtra("lat", prop.latitude);
		intent.putExtra("lon", prop.longitude);
		
		startActivityForResult( intent, 31 );
	}
	
	public void pickFolder() {
		// Opens the folder browser at prop.category. Request 5 returns selectedfolder, which
		// becomes prop.category and the saved default.
		Intent intent = new Intent( getActivity(), GPSFolderViewActivity.class );
		
		intent.putExtra("id", 1 );
		intent.putExtra("idall", 21 );
		intent.putExtra("initfolder", prop.category);

		intent.putExtra("type", 2 );
		intent.putExtra("selector", false);
		intent.putExtra("propertymode", true);
		intent.putExtra("dialogmode", false);
		intent.putExtra( "excludeAllFolder", true );
		intent.putExtra( "enableshow", false );


		startActivityForResult( intent, 5 );
	}
	
	/**
	 * Writes under the key loadDefaultFolder reads, so the next point whose dialog loads the
	 * default starts in this folder.
	 */
	void saveDefaultFolder() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( AppContext.getInstance().getContext() );
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putInt( "WaypointPropertyView.defaultFolder", prop.category );
		editor.apply();
	}
	
	/**
	 * Flips prop.marked, swaps the button background to the matching on or off image and recolors
	 * the speech controls to match.
	 */
	void toggleAlarm(View view) {
		if ( prop.marked ) {
   			BitmapDrawable drawable = new BitmapDrawable( getResources(), alarmOffBitmap );
    		ImageButton imageButton = (ImageButton)view;

    		imageButton.setBackground(drawable);

			prop.marked = false;
		} else {
   			BitmapDrawable drawable = new BitmapDrawable( getResources(), alarmOnBitmap );
    		ImageButton imageButton = (ImageButton)view;

    		imageButton.setBackground(drawable);

    		prop.marked = true;
    		changePointAlarm = true;
		}
		updateAlarmColors(prop.marked);
	}

	/**
	 * Applies the stored default icon to prop and sets useDefaultIcon, so the icon chosen before
	 * OK becomes the stored default.
	 */
	void loadDefaultIcon() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( AppContext.getInstance().getContext() );
		defaultIcon = sharedPref.getInt("WaypointProperty.defaulticon", defaultIcon);

		prop.icon = defaultIcon;

		useDefaultIcon = true;
	}
	
	/**
	 * The speech text and play button are enabled only while the alarm is on. The three labels use
	 * superText while it is on and superTextAmber2 while it is off.
	 */
	void updateAlarmColors(boolean alarmActive) {
		alarmSpeechEdit.setEnabled(alarmActive);
		alarmSpeechPlayButton.setEnabled(alarmActive);

		if ( alarmActive ) {
			alarmText.setTextColor( getResources().getColor( R.color.superText ));
			alarmSpeechText.setTextColor( getResources().getColor( R.color.superText ));
			alarmSpeechText2.setTextColor( getResources().getColor( R.color.superText ));
		} else {
			alarmText.setTextColor( getResources().getColor( R.color.superTextAmber2 ));
			alarmSpeechText.setTextColor( getResources().getColor( R.color.superTextAmber2 ));
			alarmSpeechText2.setTextColor( getResources().getColor( R.color.superTextAmber2 ));
		}
	}
		
	/**
	 * Used for nearby-picker results. It prefers the file path from getPathFromUri over the uri
	 * string and uses time 0 when no image date can be read. Unlike addPickedPhotos, it takes no
	 * persistable permission.
	 */
	void addPhotoUri(Uri uri) {
		Date date = PhotoListView.readImageDate(getActivity(), uri);
		String strUri = uri.toString();

		String strPath = getPathFromUri( uri );
		if ( strPath != null ) strUri = strPath;

		if ( date != null ) {
			photoUris.add( new PhotoLink(strUri, date.getTime() ));
		} else {
			photoUris.add( new PhotoLink(strUri, 0 ));
		}
	}
	
	/**
	 * Repeats the conversion done in copyCoordinates. For grid formats 3 and 4 the label goes only
	 * to the first button and the second button is hidden. For the other formats each button gets
	 * one axis.
	 */
	void updatePositionButtons(View view) {
		FileNames.DmsDetailed dmsLat = FileNames.toDmsDetailed(prop.latitude);
		FileNames.DmsDetailed dmsLon = FileNames.toDmsDetailed(prop.longitude);
		FileNames.DecimalCoord ddmLat = FileNames.toDegreeDecimal(prop.latitude);
		FileNames.DecimalCoord ddmLon = FileNames.toDegreeDecimal(prop.longitude);

		coordConverter.selectZone(prop.latitude, prop.longitude);
		FileNames.LatLon forUtm = coordConverter.toGrid(prop.latitude, prop.longitude);

		double sourceLatitude = forUtm.lat;
		double sourceLongitude = forUtm.lon;

		if ( sourceLatitude < 0.0 ) sourceLatitude += 10000000.0;

		String t_zone_name = coordConverter.zoneName;
		String t_mesh_code;
		int t_mesh_square_row, t_mesh_square_col;

		coordConverter.computeSquare(sourceLatitude, sourceLongitude);
		t_mesh_code = coordConverter.squareLetters;
		t_mesh_square_row = coordConverter.squareEasting;
		t_mesh_square_col = coordConverter.squareNorthing;

		String strLatitude = "";
		String strLongitude = "";
		switch ( positionType ) {
			case 0:
				strLatitude = FileNames.formatDms( dmsLat.degrees, dmsLat.minutes, dmsLat.seconds, dmsLat.hundredths, dmsLat.sign, true );
				break;
			case 1:
				strLatitude = FileNames.formatDegreesMinutes(ddmLat.degrees, ddmLat.minutes, ddmLat.sign, true);
				break;
			case 2:
				strLatitude = FileNames.formatCoordinate(prop.latitude, true );
				break;
			case 3:
				strLatitude = FileNames.formatGridLabel(t_zone_name, sourceLongitude, sourceLatitude);
				break;
			case 4:
				positionTypeButton.setText("MGRS");
				strLatitude = FileNames.formatMeshLabel(t_zone_name, t_mesh_code, t_mesh_square_row, t_mesh_square_col);
				break;
		}
		switch ( positionType ) {
			case 0:
				strLongitude = FileNames.formatDms( dmsLon.degrees, dmsLon.minutes, dmsLon.seconds, dmsLon.hundredths, dmsLon.sign, false );
				break;
			case 1:
				strLongitude = FileNames.formatDegreesMinutes(ddmLon.degrees, ddmLon.minutes, ddmLon.sign, false);
				break;
			case 2:
				strLongitude = FileNames.formatCoordinate(prop.longitude, false );
				break;
			case 3:
				strLongitude = FileNames.formatGridLabel(t_zone_name, sourceLongitude, sourceLatitude);
				break;
			case 4:
				strLongitude = FileNames.formatMeshLabel(t_zone_name, t_mesh_code, t_mesh_square_row, t_mesh_square_col);
				break;
		}

		positionTypeButton.setText( coordFormatLabels[positionType] );
		
		if ( positionType == 3 || positionType == 4 ) {
			positionDat1Button.setText( strLatitude );
			// INVISIBLE, unlike GONE, keeps the hidden button's space, so the layout does not
			// shift when the format changes.
			positionDat2Button.setVisibility(android.widget.LinearLayout.INVISIBLE);
		} else {
			positionDat1Button.setText( strLatitude );
			positionDat2Button.setText( strLongitude );
			positionDat2Button.setVisibility(android.widget.LinearLayout.VISIBLE);
		}
	}
	
	public void showDialog() {
		// Shows again a dialog hidden by hideDialog; it does nothing before the dialog exists.
		if ( getDialog() != null ) getDialog().show();
	}
	
	boolean isValidCompletion( int completekey ) {
		// Returns whatever PhotoListView.movePhoto reports for the given key.
		return photoHelper.movePhoto( completekey );
	}
	
	void refreshPhotos() {
		// The helper is pointed at photoUris itself, so refresh draws exactly the entries added
		// here.
		photoHelper.photoList = photoUris;
		photoHelper.refresh();
	}
	
	@Override
	public void onSelection(FileNames.GridCoordinate result, boolean isLat) {
		if ( positionType == 3 ) {

			// The zone is zero-padded to two digits, so zone 9 becomes 09, and letters[0] follows
			// it in the key.
			String strZoneCode = String.format(Locale.US, "%02d", result.zone);
			String strKey = strZoneCode + result.letters[0];
			String strLabel = FileNames.formatGridLabel(strKey, result.easting, result.northing);

			FileNames.DoublePairResult position = coordConverter.parseUtm( strLabel );
			if ( position.success ) {
				prop.latitude = position.first;
				prop.longitude = position.second;
			}

		} else if ( positionType == 4 ) {

			String strZoneCode = String.format(Locale.US, "%02d", result.zone);
			String strKey = strZoneCode + result.letters[0];
			String strLabel = FileNames.formatKey(strKey, result.letters[1] + result.letters[2], result.easting, result.northing);

			FileNames.DoublePairResult position = coordConverter.parseMgrs(strLabel);
			if ( position.success ) {
				prop.latitude = position.first;
				prop.longitude = position.second;
			}

		} else {
			if ( isLat ) {
				prop.latitude = result.value;
			} else {
				prop.longitude = result.value;
			}
		}
		
 	   	// The button refresh is posted to the main looper so it runs on the UI thread whichever
 	   	// thread calls onSelection.
 	   	Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable() {
			@Override
			public void run() {
				updatePositionButtons(contentView);
			} } );
	}
	
	/**
	 * Camera path before API 29. It media-scans the capture file, takes read and write permission
	 * on the resulting uri and adds it with its image date or 0. The list is refreshed inside the
	 * scan callback, because onActivityResult returns before its own refresh.
	 */
	void scanPhotoAndAdd() {
		MediaScannerConnection.scanFile( getActivity(), new String[] { cameraFile.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri);
						getActivity().getContentResolver().takePersistableUriPermission( uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Date date = PhotoListView.readImageDate(getActivity(), uri);
						if ( date != null ) {
							photoUris.add( new PhotoLink(uri.toString(), date.getTime() ));
						} else {
							photoUris.add( new PhotoLink(uri.toString(), 0 ));
						}

						refreshPhotos();
					} } );
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if ( resultCode == Activity.RESULT_OK ) {
			if ( requestCode == 27 ) {
				if ( intent != null ) {
					addPickedPhotos( intent );
				}
				return;
				
			} else if ( requestCode == 28 ) {
				// Before API 29 the media scanner registers the file. From 29 the bytes are copied
				// into a new MediaStore row instead.
				if ( Build.VERSION.SDK_INT < 29 ) {

					scanPhotoAndAdd();
					return;

				} else {
					byte [] bytes = readFileBytes( cameraFile );
					// A null read shows an alert and returns before anything is added to
					// photoUris.
					if ( bytes == null ) {
						AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
						builder.setTitle( "\u5199\u771f\u306e\u64ae\u5f71" )
								.setMessage("\u64ae\u5f71\u3057\u305f\u5199\u771f\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3002\u4e00\u90e8\u306e\u30e1\u30fc\u30ab\u30fc\u3067\u306f\u30ab\u30e1\u30e9\u6a5f\u80fd\u304c\u4f7f\u7528\u3067\u304d\u306a\u3044\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002[\u5199\u771f\u3092\u95a2\u9023\u3065\u3051]\u3092\u4f7f\u7528\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).show();

						return;
					}

					//write down photo
					Uri uri = saveImageBytes( bytes );
					if ( uri == null ) {
						AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
						builder.setTitle("\u5199\u771f\u306e\u64ae\u5f71").setMessage("Contnet Resolver が取得できません")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).show();

						return;
					}

					// The date is read through the uri rebuilt from the media id, while the stored
					// link keeps the uri returned by saveImageBytes.
					String mediaId = PhotoListView.getMediaIdFromUri( getActivity(), uri );
					Uri mediaUri = PhotoListView.buildMediaUriFromId(getActivity(), mediaId);

					Date date = PhotoListView.readImageDate(getActivity(), mediaUri);
					if ( date != null ) {
						photoUris.add( new PhotoLink(uri.toString(), date.getTime() ));
					} else {
						photoUris.add( new PhotoLink(uri.toString(), 0 ));
					}
				}

			} else if ( requestCode == 5 ) {
				// -1 means no folder was chosen, and prop.category then stays as it was.
				int selectedFolder = intent.getIntExtra("selectedfolder",-1);
				if ( selectedFolder != -1 ) {
					prop.category = selectedFolder;
					saveDefaultFolder();
										
					if ( folderButton != null ) {
						folderButton.setText( waypointStore.categoryTable.getName( prop.category ));
					}					
				}
				
				return;

			} else if ( requestCode == 31 ) {
				if ( intent == null ) return;
				
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra("selectedImageUris");
				// Each uri returned by the nearby picker goes through addPhotoUri; the shared
				// refresh below then redraws the list.
				for ( int i = 0; i < uris.size(); i++ ) {
					addPhotoUri( uris.get(i) );
				}

			} else {
				return;
			}
			
			refreshPhotos();
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		new Dialog( getActivity() );
		
		final SuperDemApplication application = (SuperDemApplication)getActivity().getApplication();
		iconProvider = application.iconProvider;
		waypointStore = application.pointStore;
		mapControl = application.mapControl;
		
		Resources resources = getResources();

		int alarmOnRes = R.drawable.alarm_on_b;
		int alarmOffRes = R.drawable.alarm_off_b;
		int alarmSpeechRes = R.drawable.alarm_speech_b;

		alarmOnBitmap = BitmapFactory.decodeResource(resources, alarmOnRes );
		alarmOffBitmap = BitmapFactory.decodeResource(resources, alarmOffRes );
		alarmSpeechBitmap = BitmapFactory.decodeResource(resources, alarmSpeechRes );
		folderBitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_anim );
		
		// The keys mirror onSaveInstanceState. Photos come back as two parallel arrays, names and
		// times, of the same length.
		if ( savedInstanceState != null ) {
			prop.visible = savedInstanceState.getBoolean("prop.show");
			prop.category = savedInstanceState.getInt("prop.parent");

			prop.name = savedInstanceState.getString("prop.name");
			prop.reading = savedInstanceState.getString("prop.yomi");
			prop.memo = savedInstanceState.getString("prop.memo");
			
			prop.latitude = savedInstanceState.getDouble("prop.lat");
			prop.longitude = savedInstanceState.getDouble("prop.lon");
			prop.altitude = savedInstanceState.getDouble("prop.alt");
			
			prop.heading = savedInstanceState.getDouble("prop.heading");
			prop.time = savedInstanceState.getLong("prop.time");
			
			prop.horizontalAccuracy = savedInstanceState.getDouble("prop.horizontalAccuracy");
			prop.verticalAccuracy = savedInstanceState.getDouble("prop.verticalAccuracy");
			
			prop.icon = savedInstanceState.getInt("prop.icon");
			prop.marked = savedInstanceState.getBoolean("prop.alarm");

			prop.comment = savedInstanceState.getString("prop.speech");
			
			useDefaultIcon = savedInstanceState.getBoolean("useDefaultIcon");
			defaultIcon = savedInstanceState.getInt("defaultIcon");

			completionType = savedInstanceState.getInt("completionType");
			replaceIndex = savedInstanceState.getInt("replace_index");
			changePointAlarm = savedInstanceState.getBoolean("changePointAlarm");
			hasOriginalName = savedInstanceState.getBoolean("hasOriginalName");
			originalName = savedInstanceState.getString("originalName");
			photoPermissions = savedInstanceState.getBooleanArray("photoPermissions");

			String[] photoNames = savedInstanceState.getStringArray("prop.photos");
			long[] photoTimes = savedInstanceState.getLongArray("prop.photoTimes");
			if ( photoNames != null ) {
				prop.attachments = new PhotoLink[photoNames.length];
				// Index i of both arrays belongs to the same photo, so each pair rebuilds one
				// PhotoLink.
				for ( int i = 0; i < photoNames.length; i++ ) prop.attachments[i] = new PhotoLink( photoNames[i], photoTimes[i] );
			}

		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle );
		builder.setPositiveButton("OK", null )
			.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {
           	public void onClick(DialogInterface dialog, int id) {
				
				application.pointNavigator.refreshState();
  	    	}
		} );

        LayoutInflater layoutInflater =
        		(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = layoutInflater.inflate(R.layout.waypointprop_layout, null);

		final WaypointPropertyDialog dialogFragment = this;
		
		photoHelper = new PhotoListView(getActivity(), contentView.findViewById(R.id.waypointprop_linearlayout));
		// A bitmap ready in the photo list is passed on, together with this fragment, to a host
		// activity that implements WaypointEditListener.
		photoHelper.setPhotoViewer( new BitmapListener() {

			@Override
			public void onBitmapReady(Bitmap bitmap, Date date, int style, double heading, int direction) {
				Activity activity = getActivity();

				if ( activity instanceof WaypointEditListener ) {
					((WaypointEditListener)activity).onPhotoAdded( dialogFragment, bitmap, date, style, heading, direction );
				}
			}} );
		
        // From API 29 the list is rebuilt from prop.attachments only while photo permission is
        // held. Otherwise it stays empty and OK leaves prop.attachments as they were.
        if ( Build.VERSION.SDK_INT >= 29 ) {
        	photoUris.clear();
        	if ( prop.attachments != null && photoPermissions != null && photoPermissions[0] ) {
        		for ( int i = 0; i < prop.attachments.length; i++ ) {
        			photoUris.add( prop.attachments[i] );
        		}        		
        	}
        	photoHelper.photoList = photoUris;
        	photoHelper.buildPhotoViews();
        }

        alarmText = (TextView)contentView.findViewById( R.id.waypointprop_alarm_text );
        alarmSpeechText = (TextView)contentView.findViewById( R.id.waypointprop_alarmspeech_text );
        alarmSpeechText2 = (TextView)contentView.findViewById( R.id.waypointprop_alarmspeech_text2 );

        nameEdit = (EditText)contentView.findViewById( R.id.waypointprop_name_edit );
		nameEdit.setText( prop.name );
		
        altitudeEdit = (EditText)contentView.findViewById( R.id.waypointprop_alt_edit );
		// Locale.US keeps a dot as the decimal separator, so Float.parseFloat on OK can read the
		// text back. For example, a converted 1234.567 shows as 1234.57.
		String strAltitude = String.format(Locale.US, "%.2f", numberFormatter.convertAltitude(prop.altitude, 1) );
		altitudeEdit.setText( strAltitude );
		
        yomiEdit = (EditText)contentView.findViewById( R.id.waypointprop_yomi_edit );
		yomiEdit.setText( prop.reading );

        memoEdit = (EditText)contentView.findViewById( R.id.waypointprop_memo_edit );
		memoEdit.setText( prop.memo );
		
        alarmSpeechEdit = (EditText)contentView.findViewById( R.id.waypointprop_alarmspeech_edit );
        alarmSpeechEdit.setText( prop.comment );

        alarmCheckButton = (ImageButton)contentView.findViewById( R.id.waypointprop_alarm_check );
		// The initial alarm image follows prop.marked; afterwards toggleAlarm keeps the two in
		// step.
		if ( prop.marked ) {
   			BitmapDrawable drawable = new BitmapDrawable( resources, alarmOnBitmap );
    		alarmCheckButton.setBackground(drawable);
			
		} else {
   			BitmapDrawable drawable = new BitmapDrawable( resources, alarmOffBitmap );
    		alarmCheckButton.setBackground(drawable);

    	}
        
        alarmCheckButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleAlarm(view);
			} } );



        final BitmapDrawable alarmSpeechDrawable = new BitmapDrawable( resources, alarmSpeechBitmap );
        alarmSpeechPlayButton = (ImageButton)contentView.findViewById( R.id.waypointprop_alarmspeech_play );
		alarmSpeechPlayButton.setBackground(alarmSpeechDrawable);
        
        // Copies the current name and speech text into prop first, so the preview announces what
        // is typed now even before OK.
        alarmSpeechPlayButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prop.name = nameEdit.getText().toString();
				prop.comment = alarmSpeechEdit.getText().toString();

				application.pointNavigator.announceArrival( prop.name, prop.comment );
			} } );

        positionTypeButton = (Button)contentView.findViewById( R.id.waypointprop_position_type );
        positionDat1Button = (Button)contentView.findViewById( R.id.waypointprop_position_dat1 );
        positionDat2Button = (Button)contentView.findViewById( R.id.waypointprop_position_dat2 );
        
        // Each click moves through the formats 0, 1, 2, 3, 4 and then back to 0, redrawing both
        // buttons.
        positionTypeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				positionType++;
				if ( positionType > 4 ) positionType = 0;
				
				updatePositionButtons(contentView);
			} } );
        
        positionTypeButton.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return copyCoordinates();
		}} );

        // Opens FolderPickerDialog as a child fragment with the current format, the point
        // converted for the latitude side, and isLatitude true. onSelection receives coordinates
        // with a matching isLat flag.
        positionDat1Button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				FragmentManager fragmentManager = getChildFragmentManager();
				FileNames.GridCoordinate result = FileNames.convertLatLon( prop.latitude, prop.longitude, true, positionType );

				FolderPickerDialog dialog = new FolderPickerDialog();
				dialog.coordType = positionType;
				dialog.gridResult = result;
				dialog.isLatitude = true;
				
				dialog.show( fragmentManager, "G" );
			} } );
        
        positionDat1Button.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return copyCoordinates();
		}} );

        // Same as the first button but for the longitude side; in grid formats this button is
        // hidden.
        positionDat2Button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				FragmentManager fragmentManager = getChildFragmentManager();
				FileNames.GridCoordinate result = FileNames.convertLatLon( prop.latitude, prop.longitude, false, positionType );

				FolderPickerDialog dialog = new FolderPickerDialog();
				dialog.coordType = positionType;
				dialog.gridResult = result;
				dialog.isLatitude = false;
				
				dialog.show( fragmentManager, "G" );
			} } );
        
        positionDat2Button.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return copyCoordinates();
		}} );

        // First render of the position; it needs the three buttons found above.
        updatePositionButtons(contentView);
        
        dateText = (TextView)contentView.findViewById( R.id.waypointprop_date_content );
		// prop.time is read as epoch milliseconds and shown in the device's time zone.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US );
		fmt.setTimeZone( TimeZone.getDefault() );
		String strDate = fmt.format( new Date(prop.time));
		
		dateText.setText( strDate );

		iconImage = (ImageView)contentView.findViewById( R.id.waypointprop_icon_image );
		iconImage.setImageBitmap( iconProvider.getIconBitmap( prop.icon ) );
		
        iconButton = (Button)contentView.findViewById( R.id.waypointprop_icon_button );
		iconButton.setBackground(resources.getDrawable(R.drawable.transparent_button));

		// The icon changes only when the toggle reports active, and the new bitmap is shown at
		// once.
		iconButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				IconListDialog dialog = new IconListDialog();
				dialog.setListener( new OnToggleListener() {
					@Override
					public void onToggled(boolean active, int type) {
						if ( active ) {
							prop.icon = type;
							iconImage.setImageBitmap( iconProvider.getIconBitmap( prop.icon ) );
						}
					} } );
				
				dialog.iconSource = iconProvider;
				dialog.show( fragmentManager, "G" );
			} } );
		
		builder.setView( contentView );

		final AlertDialog alertDialog = builder.create();

	// Save button on Waypoint Property
	
		nameEdit.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// getButton returns a button only once the dialog is laid out, hence the layout
				// listener. The replaced listener means the dialog closes only where this code
				// calls dismiss.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE ).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SettingsStore settings = SettingsStore.getInstance();

						// Texts are copied into prop before validation, so a rejected save still
						// leaves them in prop.
						prop.name = nameEdit.getText().toString();
						prop.reading = yomiEdit.getText().toString();
						prop.memo = memoEdit.getText().toString();
						prop.comment = alarmSpeechEdit.getText().toString();

						// An empty photo list is stored as null, not as an empty array, unless the
						// list was never loaded, in which case the existing photos are kept.
						if ( photoUris.size() == 0 ) {
							if ( Build.VERSION.SDK_INT >= 29 && photoPermissions != null && photoPermissions[0] ) prop.attachments = null;
						} else {
							prop.attachments = photoUris.toArray( new PhotoLink[0] );
						}
						
						// Empty or unparseable text, for example after the clear button, gives
						// 0.0. Otherwise the number is converted back from display units with mode
						// 1.
						String strAlt = altitudeEdit.getText().toString();
						try {
							prop.altitude = numberFormatter.fromDisplayAltitude( Float.parseFloat(strAlt), 1 );
						} catch ( Exception ex ) {
							prop.altitude = 0.0;
						}

						// An empty name stops the save with a warning. The dialog stays open and
						// nothing is stored.
						if ( prop.name.equals("") ) {
							showEmptyNameWarning(getActivity());
							return;
						}

						// alarm switch, default icon holding
						if ( changePointAlarm ) {
							// After the alarm was switched on, the navigator re-reads its state
							// and the settings are saved with showLatLon set.
							settings.showLatLon = true;
							application.pointNavigator.refreshState();

							settings.save();
						}

						if ( useDefaultIcon ) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( AppContext.getInstance().getContext() );
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt( "WaypointProperty.defaulticon", prop.icon );
							editor.apply();
						}

						if ( replaceIndex == -1 ) {
							// The new point is appended, so size() - 1 is its index when the
							// type-2 history entry is moved to it.
							waypointStore.addWaypoint(prop);
							// The counter advances only when the name was saved unchanged from a
							// non-empty originalName.
							if ( hasOriginalName && !originalName.equals("") && originalName.equals(prop.name) ) waypointStore.incrementWaypointCounter();
							settings.showAxes = true;

							waypointStore.historyLog.clearType( 2 );
							waypointStore.historyLog.assign(waypointStore.waypoints.size() - 1, 2, (waypointStore.waypoints.get(waypointStore.waypoints.size() - 1)).category );

						} else {
							waypointStore.replaceWaypoint( replaceIndex, prop );
						}
						
						// All three map layers are redrawn so the added or changed point appears
						// at once.
						mapControl.updateIconPlacement();
						mapControl.redrawTrackOverlay();
						mapControl.refreshPhotoMarkers();

						Activity activity = getActivity();

						if ( activity instanceof WaypointEditListener ) {
							((WaypointEditListener)activity).onWaypointSaved( prop, originalName, completionType );
						}

						// If the replaced point held the type-2 history entry, the entry is
						// assigned again with the point's possibly new category.
						if ( waypointStore.historyLog.containsType(replaceIndex, 2) ) {
							waypointStore.historyLog.clearType( 2 );
							waypointStore.historyLog.assign(replaceIndex, 2, (prop).category );

						}

						// Reached only after a successful save; this is the only place the OK
						// button closes the dialog.
						alertDialog.dismiss();
					} } );
				
				nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener( this );
			}
		} );
		
		loadPhotoButton = (Button)contentView.findViewById( R.id.waypointprop_loadphoto );
		loadPhotoButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On API 29+ with photo permission denied, the activity is asked for permission
				// and nothing else happens. Before 29 only a notice is shown; otherwise the source
				// menu opens.
				if ( Build.VERSION.SDK_INT >= 29 && photoPermissions != null && !photoPermissions[0] ) {
					Activity activity = getActivity();

					if ( activity instanceof WaypointEditListener ) {
						((WaypointEditListener)activity).onRequestPhotoPermission();
					}
					return;
				}

				if ( Build.VERSION.SDK_INT < 29 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
					builder.setTitle("\u5199\u771f\u306e\u95a2\u9023\u3065\u3051").setMessage("\u3053\u306e\u6a5f\u80fd\u306f\u3001Android 10\u4ee5\u964d\u3067\u3054\u5229\u7528\u306b\u306a\u308c\u307e\u3059\u3002")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();

				} else {
					showLoadMenu(view);
				}
			} } );
		
		cameraButton = (Button)contentView.findViewById( R.id.waypointprop_camera );
		cameraButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The camera button follows the same permission and API-level checks as the load
				// button, then calls takePhoto.
				if ( Build.VERSION.SDK_INT >= 29 && photoPermissions != null && !photoPermissions[0] ) {
					Activity activity = getActivity();

					if ( activity instanceof WaypointEditListener ) {
						((WaypointEditListener)activity).onRequestPhotoPermission();
					}
					return;
				}

				if ( Build.VERSION.SDK_INT < 29 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
					builder.setTitle("\u5199\u771f\u306e\u64ae\u5f71").setMessage("\u3053\u306e\u6a5f\u80fd\u306f\u3001Android 10\u4ee5\u964d\u3067\u3054\u5229\u7528\u306b\u306a\u308c\u307e\u3059\u3002")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();
					
				} else {
					takePhoto();
				}
			} } );
		
		nameClearButton = (Button)contentView.findViewById( R.id.waypointprop_name_clear );
		nameClearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nameEdit.setText( "" );
			} } );
		
		altitudeClearButton = (Button)contentView.findViewById( R.id.waypointprop_alt_clear );
		altitudeClearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				altitudeEdit.setText( "" );
			} } );

		altitudeReadButton = (Button)contentView.findViewById( R.id.waypointprop_alt_read );
		// The altitude read goes through the chain AltitudeReadConfirm, AltitudeReader and
		// AltitudeCallback, which writes into altitudeEdit.
		altitudeReadButton.setOnClickListener( new AltitudeReadConfirm( this, application ) );

		yomiClearButton = (Button)contentView.findViewById( R.id.waypointprop_yomi_clear );
		yomiClearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				yomiEdit.setText( "" );
			} } );
		
		memoClearButton = (Button)contentView.findViewById( R.id.waypointprop_memo_clear );
		memoClearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				memoEdit.setText( "" );
			} } );
		
		folderImageButton = (ImageButton)contentView.findViewById( R.id.waypointprop_folder_image );
		folderButton = (Button)contentView.findViewById( R.id.waypointprop_folder_button );

        final BitmapDrawable folderDrawable = new BitmapDrawable( resources, folderBitmap );
		// The folder image and the folder button may be missing from the layout, hence the null
		// checks; both open the same folder browser.
		if ( folderImageButton != null ) {
			folderImageButton.setBackground(folderDrawable);

			folderImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					pickFolder();
				}
			});
		}
		
		if ( folderButton != null ) {
			folderButton.setText( application.pointStore.categoryTable.getName( prop.category ));
			folderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					pickFolder();
				}
			} );
		}
		
		updateAlarmColors( prop.marked );
		// As its code below shows, fetchAltitude looks up a place name for the memo, not an
		// altitude.
		fetchAltitude();

		return alertDialog;
	}

	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		 super.onSaveInstanceState(bundle);

		 bundle.putBoolean("prop.show", prop.visible);
		 bundle.putInt("prop.parent", prop.category);

		 bundle.putString("prop.name", prop.name);
		 bundle.putString("prop.yomi",prop.reading);
		 bundle.putString("prop.memo", prop.memo);
		
		 bundle.putDouble("prop.lat", prop.latitude );
		 bundle.putDouble("prop.lon", prop.longitude );
		 bundle.putDouble("prop.alt", prop.altitude );
		
		 bundle.putDouble("prop.heading", prop.heading );
		 bundle.putLong("prop.time", prop.time );
		
		 bundle.putDouble("prop.horizontalAccuracy", prop.horizontalAccuracy );
		 bundle.putDouble("prop.verticalAccuracy", prop.verticalAccuracy );
		
		 bundle.putInt("prop.icon", prop.icon );
		 bundle.putBoolean("prop.alarm", prop.marked );
		 
		 bundle.putString("prop.speech", prop.comment );

		 bundle.putBoolean("useDefaultIcon", useDefaultIcon );
		 bundle.putInt("defaultIcon", defaultIcon );

		 bundle.putInt("completionType", completionType );
		 bundle.putInt("replace_index", replaceIndex);
		 bundle.putBoolean("changePointAlarm", changePointAlarm );
		 bundle.putBoolean("hasOriginalName", hasOriginalName );
		 bundle.putString("originalName", originalName );
		 bundle.putBooleanArray("photoPermissions", photoPermissions );

		 // The photos OK would store: the list once it holds any, otherwise the point's own.
		 PhotoLink[] photos = ( photoUris.size() != 0 ) ? photoUris.toArray( new PhotoLink[0] ) : prop.attachments;
		 // Each PhotoLink is split into a name and a time at the same index. No keys are written
		 // when there are no photos, and onCreateDialog then leaves prop.attachments as it was.
		 if ( photos != null ) {
			 String[] photoNames = new String[photos.length];
			 long[] photoTimes = new long[photos.length];
			 for ( int i = 0; i < photos.length; i++ ) {
				 photoNames[i] = photos[i].name;
				 photoTimes[i] = photos[i].time;
			 }
			 bundle.putStringArray("prop.photos", photoNames );
			 bundle.putLongArray("prop.photoTimes", photoTimes );
		 }

	}
	
	void takePhoto() {
		// Needs a camera feature and an app that handles ACTION_IMAGE_CAPTURE; if either is
		// missing, an alert is shown. The capture is written through a FileProvider uri into
		// cameraFile, which request 28 then reads.
		AlertDialog.Builder builder;

		if ( getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ) {
			Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			if ( takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null ) {

				File imageFile = null;

				try {
					imageFile = createImageFile();
					cameraFile = imageFile;
				} catch ( IOException ex ) {
					// If the temp file cannot be created the method returns silently and no camera
					// starts.
					return;
				}

				if ( imageFile != null ) {

					Uri imageUri = FileProvider.getUriForFile( getActivity(), "com.cyratix.superdem.fileprovider", cameraFile );
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri );

					startActivityForResult( takePictureIntent, 28 );
				}

			} else {
				builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
				builder.setTitle("\u5199\u771f\u306e\u64ae\u5f71")
						.setMessage("\u64ae\u5f71\u306e\u6e96\u5099\u304c\u3067\u304d\u307e\u305b\u3093\u3002")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).show();
			}

		} else {
			builder = new AlertDialog.Builder( getActivity(), R.style.StandardAlertDialog);
			builder.setTitle("\u5199\u771f\u306e\u64ae\u5f71")
					.setMessage("\u5199\u771f\u306e\u64ae\u5f71\u6a5f\u80fd\u306b\u30a2\u30af\u30bb\u30b9\u3067\u304d\u307e\u305b\u3093\u3002")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();

		}
	}
	
	void showEmptyNameWarning(Context context) {
		// Used by the OK handler; the warning only informs and leaves the property dialog open.
		AlertDialog.Builder builder = new AlertDialog.Builder( context, R.style.StandardAlertDialog );
		builder.setTitle("\u540d\u79f0\u306e\u672a\u5165\u529b").setMessage("\u540d\u79f0\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {

    	}}).show();
	}

	Uri getPhotoList() {
		// Returns the uri that PhotoListView reports as current.
		return photoHelper.getCurrentUri();
	}
	
	String getPathFromUri(Uri uri) {
		// Takes the part after the colon in a document id, for example 42 from image:42. It then
		// looks up the DATA column for that image id in the external image table. A missing row, a
		// null cursor or any exception, such as a non-document uri or an id without a colon, gives
		// null, and callers then keep the uri string.
		try {
			String wholeID = DocumentsContract.getDocumentId(uri);

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = getActivity().getContentResolver().
					query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							column, sel, new String[]{ id }, null);

			if ( cursor != null ) {
				if ( !cursor.moveToFirst() ) {
					cursor.close();
					return null;
				}
				int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
				String imagePath = cursor.getString(columnIndex);

				cursor.close();

				return imagePath;
			}

		} catch ( Exception ex ) {

		}

		return null;
	}
	
	/**
	 * A single pick arrives in getData and several in getClipData. Each uri gets persistable read
	 * and write permission, and its path is preferred over the uri string with the image date or
	 * 0. The list is refreshed once at the end.
	 */
	void addPickedPhotos(Intent intent) {
		if ( intent.getData() != null ) {
			Uri uri = intent.getData();
			getActivity().getContentResolver().takePersistableUriPermission( uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Date date = PhotoListView.readImageDate(getActivity(), uri);
			String strUri = uri.toString();

			String strPath = getPathFromUri( uri );
			if ( strPath != null ) strUri = strPath;

			if ( date != null ) {
				photoUris.add( new PhotoLink(strUri, date.getTime() ));
			} else {
				photoUris.add( new PhotoLink(strUri, 0 ));
			}

		} else {
			ClipData clipData = intent.getClipData();


			for ( int i = 0, count = clipData.getItemCount(); i < count; i++ ) {
				ClipData.Item clip = clipData.getItemAt(i);

				Uri uri = null;
				if ( clip != null ) uri = clip.getUri();

				getActivity().getContentResolver().takePersistableUriPermission( uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Date date = PhotoListView.readImageDate(getActivity(), uri);
				String strUri = uri.toString();

				String strPath = getPathFromUri( uri );
				if ( strPath != null ) strUri = strPath;

				if ( date != null ) {
					photoUris.add( new PhotoLink(strUri, date.getTime() ));
				} else {
					photoUris.add( new PhotoLink(strUri, 0 ));
				}
			}
		}

		refreshPhotos();
	}
	
	/**
	 * Skipped when the showLabels setting is on, when an existing point is being edited, or when
	 * the memo already has text. Otherwise the reverse geocoder's place name becomes the memo.
	 */
	void fetchAltitude() {
		if ( SettingsStore.getInstance().showLabels || replaceIndex != -1 || !prop.memo.equals("") ) return;

		SuperDemApplication application = (SuperDemApplication)getActivity().getApplication();
		ResultCallback<String> callback = new ResultCallback<String>(){
			@Override
			public void onResult(String result) {
				Log.d("debug", result );
				// prop.memo is set on the callback's thread, but OK later copies memoEdit back
				// into it, so the field's text is what gets saved.
				prop.memo = result;
				
			   	// The field is updated on the main looper, and only if the view has been created.
			   	Handler handler = new Handler( Looper.getMainLooper() );
				handler.post( new Runnable() {
					@Override
					public void run() {
						if ( memoEdit != null ) memoEdit.setText( prop.memo );
					}} );
				
			} };

		application.reverseGeocoder.lookupPlaceName( getActivity(), prop.latitude, prop.longitude, callback );
	}

	public void hideDialog() {
		// Hides without dismissing, so the fragment and its edits stay; showDialog brings the
		// dialog back.
		if ( getDialog() != null ) getDialog().hide();
	}
	
	public boolean isExternalStorageMounted() {
	    // Only MEDIA_MOUNTED counts, so read-only or removed storage gives false and
	    // saveImageBytes returns null.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return true;
	    return false;
	}

	/**
	 * The context must be an Activity because of the cast. The stored folder is applied only when
	 * categoryTable.isAncestor(folder, 1) holds, otherwise prop.parent is left unchanged.
	 */
	void loadDefaultFolder( Context context ) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
		SuperDemApplication application = (SuperDemApplication)(((Activity)context).getApplication());
		// Reads the key saveDefaultFolder writes; 1 is used when nothing was ever saved.
		int selectedFolder = sharedPref.getInt("WaypointPropertyView.defaultFolder", 1);

		if ( application.pointStore.categoryTable.isAncestor( selectedFolder, 1 )) {
			prop.category = selectedFolder;
		}
	}
	
}
