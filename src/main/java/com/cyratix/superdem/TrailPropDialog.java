/*
 * Dialog for choosing whether a trail is shown and over which time span, with a gap interval tied
 * to each span. The trail flag, span and gap are kept in fields and restored from and saved to the
 * instance bundle. They are sent to a host activity that implements PositionListener only when OK
 * is pressed. A static flag set in show and cleared in onResume blocks a second copy from being
 * shown while one is opening.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.concurrent.atomic.AtomicBoolean;

public class TrailPropDialog extends DialogFragment {

    /**
     * Decides which toggle bitmap is shown; both the image button and the text button flip it.
     */
    boolean trail = false;
    /**
     * Values are in seconds; the defaults 7200 and 600 apply unless they are restored from the
     * bundle or changed through the spinner.
     */
    double duration = 7200f;
    double gap = 600f;
    private SuperDemApplication app = null;
    private UnitFormatter settings = UnitFormatter.getInstance();
    /**
     * Parallel arrays: labels[i] names durations[i] in seconds, and the spinner position indexes
     * both.
     */
    String[] labels = {"30分","1時間","2時間","12時間"};
    double[] durations = {1800f,3600f,7200f,43200f};

    private ImageButton trailCheck = null;
    private Button trailButton = null;
    private Spinner timeSpinner = null;
    private Bitmap onBitmap = null;
    private Bitmap offBitmap = null;

    /**
     * Called from the text button, so it repaints trailCheck rather than the view that was
     * clicked.
     */
    void toggleTrail(View v){
        if(trail){
            trail = false;
            BitmapDrawable d = new BitmapDrawable(getResources(),offBitmap);
            trailCheck.setBackground(d);
        }else{
            trail = true;
            BitmapDrawable d = new BitmapDrawable(getResources(),onBitmap);
            trailCheck.setBackground(d);
        }
    }

    /**
     * Uses exact double comparison; an unmatched value selects index 0, the 30-minute entry.
     */
    int indexOfDuration(double v, double[] vs){
        for(int i=0; i<vs.length; i++){
            if(vs[i]==v){
                return i;
            }
        }
        return 0;
    }

    /**
     * Called from trailCheck itself, so the clicked view is the one repainted.
     */
    void toggleTrailOnView(View v){
        if(trail){
            trail = false;
            BitmapDrawable d = new BitmapDrawable(getResources(),offBitmap);
            ((ImageButton)v).setBackground(d);
        }else{
            trail = true;
            BitmapDrawable d = new BitmapDrawable(getResources(),onBitmap);
            ((ImageButton)v).setBackground(d);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        new Dialog(getActivity());
        app = (SuperDemApplication)getActivity().getApplication();
        // Both bitmaps are decoded before the toggle's initial background is chosen.
        onBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.toggle_on);
        offBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.toggle_off);

        if(savedInstanceState!=null){
            duration = savedInstanceState.getDouble("prop_duration");
            gap = savedInstanceState.getDouble("prop_gap");
            trail = savedInstanceState.getBoolean("prop_trail");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MapMuxDialogStyle);
        // The OK listener is null here and is replaced after the first layout, because getButton
        // returns null until the dialog is shown. Cancel reports nothing, so the host keeps its
        // values.
        builder.setPositiveButton("OK",null)
                .setNegativeButton("キャンセル", null);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.panoramaastroprop_layout,null);

        trailCheck = (ImageButton)layout.findViewById(R.id.panoramaastroprop_trail_check);
        BitmapDrawable bd;
        if(trail){
            bd = new BitmapDrawable(getResources(),onBitmap);
        }else{
            bd = new BitmapDrawable(getResources(),offBitmap);
        }
        trailCheck.setBackground(bd);
        trailCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTrailOnView(v);
            }
        });

        trailButton = (Button)layout.findViewById(R.id.panoramaastroprop_trail_button);
        trailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTrail(v);
            }
        });

        timeSpinner = (Spinner)layout.findViewById(R.id.panoramaastroprop_time_spinner);

        // スピナーのアダプター設定
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // スピナーにアダプター設定
        timeSpinner.setAdapter(adapter);
        // Selection uses the restored or default duration; the default 7200 gives index 2.
        timeSpinner.setSelection(indexOfDuration(duration,durations));
        // スピナーのリスナー
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3){

                // Each span sets its own gap in seconds: 1800→300, 3600→600, 7200→1800 and
                // 43200→7200. The bounds check keeps an out-of-range position from changing either
                // value.
                if(arg2>=0&&arg2<durations.length){

                    duration = durations[arg2];
                    switch (arg2){
                        case 0: gap = 300f; break;
                        case 1: gap = 600f; break;
                        case 2: gap = 1800f; break;
                        case 3: gap = 7200f; break;
                        default: gap = 1800f; break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0){

            }
        });

        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        trailCheck.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The values reach the host only here; a host without PositionListener
                        // receives nothing, but the dialog still closes.
                        Activity activity = getActivity();
                        if(activity instanceof PositionListener){
                            ((PositionListener) activity).onPositionChanged(trail,duration,gap);
                        }
                        dialog.dismiss();
                    }
                });
                // Removed after its first run, so the OK handler is installed only once.
                trailCheck.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return dialog;
    }

    /**
     * Clears the static flag once the dialog resumes, which allows the next show call.
     */
    public void onResume(){
        super.onResume();
        showing.set(false);
    }

    /**
     * Static, so every instance of this dialog shares the same flag.
     */
    public static AtomicBoolean showing = new AtomicBoolean(false);

    /**
     * The keys must match the ones read in onCreateDialog.
     */
    public void onSaveInstanceState(Bundle outBundle){
        super.onSaveInstanceState(outBundle);
        outBundle.putDouble("prop_duration",duration);
        outBundle.putDouble("prop_gap",gap);
        outBundle.putBoolean("prop_trail",trail);
    }

    /**
     * If getAndSet returns true, a show is already pending and this call is ignored. If the
     * fragment transaction throws, the flag is reset so later calls can proceed.
     */
    public void show(FragmentManager manager, String tag){
        if(showing.getAndSet(true)){
            return;
        }
        try{
            super.show(manager,tag);
        }catch (Exception e){
            showing.set(false);
        }
    }

}
