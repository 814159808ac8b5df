/*
 * Shows a modal progress dialog with a title, a count label and value, a progress bar and an
 * action button. Callers set the fields or call the setters. onCreateView binds the views from
 * those fields or from saved state, and the setters then update the views until finish sets
 * finished. onCreateDialog locks the screen orientation unless keepOrientation is set, and finish
 * releases it. A finish that arrives before onActivityCreated is recorded in pendingDismiss and
 * carried out there, after the window has been sized.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

 public class ProgressDialog extends DialogFragment {

	 String title;    //タイトル
	 String countTitle;   //進行度タイトル
	 String countBody;    //進行度実数値
	 boolean showCancel;  //キャンセルボタンを表示するか
	 /**
	  * When true, the action button calls finish after running cancelTask.
	  */
	 boolean closeOnClick;
	 
	 /**
	  * When false, onCreateDialog locks the current orientation and finish unlocks it.
	  */
	 boolean keepOrientation;
	 int progress;
	 //キャンセル処理
	 ValueProvider<Boolean> cancelTask;
	 
	 private TextView titleView=null;
	 private TextView countTitleView=null;
	 private TextView countView=null;
	 
	 //キャンセルボタン
	 private Button actionButton=null;
	 private ProgressBar progressBar=null;
	 private boolean indeterminate;
	 
	 /**
	  * Stays true until onActivityCreated has sized the window; while it is set, finish defers
	  * dismissal through pendingDismiss.
	  */
	 private boolean creating;
	 private boolean finished;
	 private boolean pendingDismiss;
	 private boolean taskCreating;
	 
	 public ProgressDialog(){
		 title="";
		 countTitle="";
		 countBody="";
		 showCancel=true;
		 closeOnClick=true;
		 keepOrientation=false;
		 progress=0;
		 cancelTask=null;
		 titleView=null;
		 countTitleView=null;
		 countView=null;
		 actionButton=null;
		 progressBar=null;
		 indeterminate=true;
		 creating=true;
		 finished=false;
		 pendingDismiss=false;
		 taskCreating=false;
	 }
 
 	/**
 	 * Setting finished makes later setters leave the views alone. Dismissal waits while the dialog
 	 * is still being created.
 	 */
 	void finish(){
 		if(!keepOrientation)unlockOrientation(getActivity());
 		finished=true;
 		if(!creating)this.dismiss();
 		else pendingDismiss=true;
 	}

 	/**
 	 * For an export that failed on a worker thread: on the main looper, finishes this dialog and
 	 * then shows the 出力失敗 alert on activity.
 	 */
 	void postExportFailure(final Activity activity){
 		// finish runs before the alert is built, so the orientation is already unlocked when the
 		// alert appears.
 		new Handler(Looper.getMainLooper()).post(new Runnable() {
 			@Override
 			public void run() {
 				finish();
 				new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
 						.setTitle("出力失敗")
 						.setMessage("出力ができませんでした。")
 						.setPositiveButton("OK", null)
 						.show();
 			}
 		});
 	}
 
 	/**
 	 * Only changes the flag, so it has effect only if called before onCreateView builds the bar.
 	 */
 	public void setDeterminate(){
 		indeterminate=false;
 	}
 	
 	
 	/**
 	 * Maps configuration and rotation to a fixed orientation. For example, landscape at ROTATION_0
 	 * or ROTATION_90 gives LANDSCAPE, landscape at ROTATION_270 gives REVERSE_LANDSCAPE, and any
 	 * non-landscape configuration gives PORTRAIT. A null activity is ignored.
 	 */
 	public void lockCurrentOrientation(Activity act){
 		if(act!=null){
 			Display display=((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 			int rotation=display.getRotation();
 			Configuration conf=act.getResources().getConfiguration();
 			int activityLock=0;
 			if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE){
 		//landscape at the default orientation
 		          if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
	 	              activityLock= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
 		          }
 		          else {
 		              activityLock= ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
 		          }
 			}
 			else{
 		          // portrait
 		          activityLock= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
 			}
 			act.setRequestedOrientation(activityLock);
 		}
 	}
 	public void unlockOrientation(Activity act){
 		if(act!=null) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
 	}
 	
 
	/**
	 * A null argument keeps the previously stored text, so either label can be updated alone. The
	 * views must already exist unless finished is set.
	 */
	void setCountText(String title,String count){
		 if(title!=null)countTitle=title;
		 if(count!=null)countBody=count;
		 if(!finished){
			 countTitleView.setText(countTitle);
			 countView.setText(countBody);
		 }
	 }
 
 	 /**
 	  * The flag is stored even before the views exist, so onCreateView applies it later. Switching
 	  * to determinate sets the maximum to 100, so setProgress then takes percentages.
 	  */
 	 public void setIndeterminate(boolean flag){
 		 indeterminate=flag;
 		 if(progressBar!=null && !finished){
 			 if(flag)progressBar.setIndeterminate(true);
 			 else{
 				 progressBar.setIndeterminate(false);
 				 progressBar.setMax(100);
 			 }
 		 }
 	 }
 	
 	 
 	 /**
 	  * The value is neither stored nor saved, so a recreated view starts without it.
 	  */
 	 public void setProgress(int progress){
 		 if(progressBar!=null && !finished)progressBar.setProgress(progress);
 	 }
 	
 	 
	 /**
	  * Only the view changes; the title field that is saved and restored stays as it was.
	  */
	 void setTitle(String atitle){
		 if(!finished)titleView.setText(atitle);
	 }
 
 	 /**
 	  * INVISIBLE keeps the button's layout space. showCancel is stored even after finish, so saved
 	  * state reflects the latest request.
 	  */
 	 void setCancelVisible(boolean flag){
 		 if(!finished)actionButton.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
 		 showCancel=flag;
 	 }
 	 
 	 @Override
 	 public void onActivityCreated(Bundle savedInstanceState){
 		 super.onActivityCreated(savedInstanceState);
 	
 		 Dialog dialog=getDialog();
 		 WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
 		 

 		 DisplayMetrics metrics=new DisplayMetrics();
 		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
 		 // Uses 90% of the display width and 40% of its height; for example, a 1080x1920 display
 		 // gives a 972x768 pixel window.
 		 float dialogWidth=metrics.widthPixels*0.9f;
 		 float dialogHeight=metrics.heightPixels*0.4f;
 		 params.width=(int)dialogWidth;
 		 params.height=(int)dialogHeight;
 		 dialog.getWindow().setAttributes(params);
 		 // From here on, finish dismisses directly, and any finish that came earlier is honoured
 		 // now.
 		 creating=false;
 		 if(pendingDismiss)this.dismiss();
 	 }
 	 

 	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
 		Dialog dialog=new Dialog(getActivity());
 		// requestFeature must run before the window gets its content.
 		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	    // Back presses and outside touches cannot close the dialog.
	    setCancelable(false);
	    
	    if(!keepOrientation)lockCurrentOrientation(getActivity());
	    return dialog;
 	 }
 	
 	 @Override
        public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
 		 View ll=inflater.inflate(R.layout.longprogressview_layout,container,false);
 		 // On recreation the saved strings and flags replace the field values. The key
 		 // "interminate" must match the one written in onSaveInstanceState.
 		 if(savedInstanceState!=null){
		   title=savedInstanceState.getString("title");
		   countTitle=savedInstanceState.getString("countTitle");
		   countBody=savedInstanceState.getString("countBody");
		   showCancel=savedInstanceState.getBoolean("showCancel");
		   indeterminate=savedInstanceState.getBoolean("interminate");
		  }
 		 titleView=(TextView)ll.findViewById(R.id.longprogressTitle);
 		 titleView.setText(title);
 		 countTitleView=(TextView)ll.findViewById(R.id.longprogressCountTitle);
 		 countTitleView.setText(countTitle);
 		 countView=(TextView)ll.findViewById(R.id.longprogressCount);
 		 countView.setText(countBody);
 		 progressBar=(ProgressBar)ll.findViewById(R.id.longprogressBar);
 		 if(!indeterminate){
 			 progressBar.setIndeterminate(false);
 			 progressBar.setMax(100);
 		 }
 		 actionButton=(Button)ll.findViewById(R.id.longprogressButton);
 		 if(!showCancel)actionButton.setVisibility(View.INVISIBLE);
 		 actionButton.setOnClickListener(new View.OnClickListener(){
 			 @Override
 			 public void onClick(View view){
 				 // cancelTask is called without a null check and its result is ignored, so it must
 				 // be set before the button can be pressed.
 				 cancelTask.get();
 				 if(closeOnClick)
 					 finish();
 			 }
 		 });
	     return ll;
 	 }
 	
 	 @Override
 	 public void onDismiss(DialogInterface dialog){
 		 super.onDismiss(dialog);
 	 }

 	 @Override
 	 public void onSaveInstanceState(Bundle outState){
 		 super.onSaveInstanceState(outState);
 		 // Saves the stored fields, not the views' current text, under the keys that onCreateView
 		 // reads back.
 		 outState.putString("title",title);
 		 outState.putString("countTitle",countTitle);
 		 outState.putString("countBody",countBody);
 		 outState.putBoolean("showCancel",showCancel);
 		 outState.putBoolean("interminate",indeterminate);
 	 }

	 
 }
