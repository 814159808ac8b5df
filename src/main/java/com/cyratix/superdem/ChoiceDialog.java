/*
 * Shows a list dialog of labelled choices, where each choice runs its paired callback when tapped.
 * A static flag lets only one dialog from this class be up at a time. A second call while one is
 * showing returns without showing anything. Both show and showLocked copy the current items when
 * they run, so addItem calls must come first. showLocked also pins the given activity's
 * orientation while the dialog is up and releases it once, on whichever comes first: a choice or a
 * dismiss.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChoiceDialog {

	/**
	 * Shared by every instance and both show methods. It is set when a dialog is claimed and
	 * cleared by the first click or dismiss of that dialog, or when creating or showing it throws.
	 */
	public static AtomicBoolean sDialogShowing = new AtomicBoolean(false);
	
	Context context = null;
	
	String title = "";
	boolean cancelable = true;
	private int gravity = Gravity.NO_GRAVITY;
	
	/**
	 * Parallel to callbacks: addItem appends to both lists, so index i in one matches index i in
	 * the other.
	 */
	ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
	ArrayList<ValueProvider<Boolean>> callbacks = new ArrayList<ValueProvider<Boolean>>();
	
	/**
	 * Read and written by both of showLocked's listeners so the orientation is unlocked only once
	 * per dialog.
	 */
	private boolean orientationRestored = false;
	
	public ChoiceDialog(Context context, String title){
		this.context = context;
		this.title = title;
	}

	/**
	 * locks the orientation of the given activity to the current rotation
	 */
	public static void lockOrientation(Activity activity){
		// A null activity leaves orientation untouched, so callers can pass whatever they hold.
		if (activity != null){
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			int rotation = windowManager.getDefaultDisplay().getRotation();
			int orientation = activity.getResources().getConfiguration().orientation;

			int activityOrientation = 0;

			// Landscape at rotation 0 or 90 locks to LANDSCAPE, and at 180 or 270 to
			// REVERSE_LANDSCAPE. Every non-landscape configuration locks to plain PORTRAIT,
			// whatever the rotation.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			} else {
				activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}

			activity.setRequestedOrientation(activityOrientation);
		}
	}

	/**
	 * Clearing the request to UNSPECIFIED hands orientation back to the system.
	 */
	public static void unlockOrientation(Activity activity){
		if (activity != null)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Call order decides list position: the first item added is row 0 and runs the first callback.
	 */
	public void addItem(CharSequence title, ValueProvider<Boolean> callback){
		callbacks.add(callback);
		labels.add(title);
	}
	
	public void show(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
		// The snapshot keeps this dialog's index-to-callback mapping fixed even if items are added
		// after it opens.
		final ArrayList<ValueProvider<Boolean>> callbackList = (ArrayList<ValueProvider<Boolean>>)callbacks.clone();
		// This per-dialog guard makes only the first of click and dismiss clear the shared flag. A
		// callback that opens another ChoiceDialog sets the flag again, and the later dismiss of
		// the first dialog must not clear it.
		final AtomicBoolean flagReleased = new AtomicBoolean(false);
        alert.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(which >= 0 && which < callbackList.size()){
					// The flag is released before the callback runs, so the callback itself can
					// show a new dialog.
					if (!flagReleased.getAndSet(true)) sDialogShowing.set(false);
					callbackList.get(which).get();
				}
			}
        	
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!flagReleased.getAndSet(true)) sDialogShowing.set(false);
			}
        	
        });
		// Claiming the flag atomically after the builder is set up means a refused call shows
		// nothing, and its callbacks never run.
		if (sDialogShowing.getAndSet(true)) {
			return;
		}
		try {
			AlertDialog dialog = alert.create();
			dialog.setCancelable(cancelable);
			if (gravity != Gravity.NO_GRAVITY)
				dialog.getWindow().getAttributes().gravity = gravity;
			dialog.show();
		} catch (Exception e) {
			sDialogShowing.set(false);
		}
	}

	public void showLocked(final Activity activity) {
		// Reset on each call, because the field belongs to the instance and an earlier dialog may
		// have set it.
		orientationRestored = false;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
		final ArrayList<ValueProvider<Boolean>> callbackList =
			(ArrayList<ValueProvider<Boolean>>)callbacks.clone();
		final AtomicBoolean flagReleased = new AtomicBoolean(false);
		alert.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(which >= 0 && which < callbackList.size()){
					if (!flagReleased.getAndSet(true)) sDialogShowing.set(false);
					// restore orientation before running the callback
					unlockOrientation(activity);
					// Marks the unlock as done so the dismiss that follows a click does not unlock
					// again.
					orientationRestored = true;
					callbackList.get(which).get();
				}
			}

		});
		alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!flagReleased.getAndSet(true)) sDialogShowing.set(false);
				if (!orientationRestored) {
					unlockOrientation(activity);
					orientationRestored = true;
				}
			}

		});

		// The lock is applied only after the flag is won, so a refused call leaves the activity's
		// orientation alone.
		if (sDialogShowing.getAndSet(true)) {
			return;
		}
		lockOrientation(activity);
		try {
			AlertDialog dialog = alert.create();
			dialog.setCancelable(cancelable);
			if (gravity != Gravity.NO_GRAVITY)
				dialog.getWindow().getAttributes().gravity = gravity;
			dialog.show();
		} catch (Exception e) {
			sDialogShowing.set(false);
		}
	}

	/**
	 * Gravity.NO_GRAVITY, the default, leaves the dialog window where the system places it.
	 */
	public void setGravity(int gravity_ ){
		this.gravity = gravity_;
	}

}
