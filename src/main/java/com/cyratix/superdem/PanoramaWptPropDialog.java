/*
 * Shows a waypoint's text and icon in a dialog. Its buttons report an action code (0 move, 1
 * close, 2 profile, 3 edit), together with type and propIndex, to the hosting activity when that
 * activity implements TripleListener. A static flag blocks a second show while one is pending.
 * show sets the flag, and it is cleared in onResume once the dialog is on screen, or at once if
 * super.show throws. propIndex, propIcon, type and propText are saved and restored across
 * recreation.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class PanoramaWptPropDialog extends DialogFragment {
    /**
     * Static, so it is shared by every instance in the process; it stays true from a show call
     * until the shown dialog resumes.
     */
    public static AtomicBoolean dialogShowing = new AtomicBoolean(false); // ダイアログ表示中にもう一回押した対策

    /**
     * Converts dpbase from dp to pixels using the display density and scales to a square of that
     * size; for example, 20 dp at density 2.0 gives 40x40 pixels. The false argument turns off
     * bilinear filtering.
     */
    public Bitmap scaleBitmap(Bitmap bmp, int dpbase) {
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int dp = (int)(dpbase*scale);
        return Bitmap.createScaledBitmap(bmp, dp, dp, false);
    }

    SuperDemApplication app = null;
    String propText = "";
    int propIndex = 0;
    int propIcon = 0;
    int type = 0;
    boolean hideEditButton = false;
    private TextView infoView = null;
    private Button moveButton = null;
    private Button profileButton = null;
    private Button editButton = null;
    private ImageView iconView = null;
    private Bitmap iconBitmap = null;
    private String extraText = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        getActivity();
        // The application object must be a SuperDemApplication, or this cast throws
        // ClassCastException; it supplies the icon provider used below.
        app = (SuperDemApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            propIndex = savedInstanceState.getInt("propIndex");
            propIcon = savedInstanceState.getInt("propIcon");
            type = savedInstanceState.getInt("type");
            propText = savedInstanceState.getString("propText");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

        // The close button reports action 1. AlertDialog buttons dismiss the dialog themselves, so
        // no dismiss call is needed here.
        builder.setPositiveButton("閉じる",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Activity activity = getActivity();
                                if (activity instanceof TripleListener) {
                                    TripleListener li = (TripleListener) activity;
                                    li.onTripleChanged(1, type, propIndex);
                                }
                            }
                        }
                );

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.panoramawptprop_layout, null);
        infoView = (TextView) layout.findViewById(R.id.panoramawptprop_info);
        infoView.setText(propText);
        iconView = (ImageView) layout.findViewById(R.id.panoramawptprop_icon);
        // propIcon selects the bitmap through the application's icon provider, and the result is
        // shown as a 20 dp square.
        iconBitmap = scaleBitmap(app.iconProvider.getIconBitmap(propIcon), 20);
        iconView.setImageBitmap(iconBitmap);


        // 移動
        moveButton = (Button) layout.findViewById(R.id.panoramawptprop_move);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity instanceof TripleListener) {
                    TripleListener li = (TripleListener) activity;
                    li.onTripleChanged(0, type, propIndex);
                }
                // These are plain layout buttons, not AlertDialog buttons, so each one must
                // dismiss the dialog itself after notifying the activity.
                dismiss();
            }
        });

        // プロファイル
        profileButton = (Button) layout.findViewById(R.id.panoramawptprop_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity instanceof TripleListener) {
                    TripleListener li = (TripleListener) activity;
                    // Action code 2 asks the activity for the profile view of this waypoint.
                    li.onTripleChanged(2, type, propIndex);
                }
                dismiss();
            }
        });

        // 編集
        editButton = (Button) layout.findViewById(R.id.panoramawptprop_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity instanceof TripleListener) {
                    TripleListener li = (TripleListener) activity;
                    // Action code 3 asks the activity to edit this waypoint.
                    li.onTripleChanged(3, type, propIndex);
                }
                dismiss();
            }
        });
        // INVISIBLE hides the button but keeps its space in the layout, so the other buttons do
        // not shift.
        if (hideEditButton) editButton.setVisibility(View.INVISIBLE);

        builder.setView(layout);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here permits the next show only once this dialog has actually come up.
        dialogShowing.set(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // These keys must match the ones read in onCreateDialog.
        outstate.putInt("propIndex", propIndex);
        outstate.putInt("propIcon", propIcon);
        outstate.putInt("type", type);
        outstate.putString("propText", propText);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // ダイアログ表示中にもう一回押した対策
        if(dialogShowing.getAndSet(true)) return;
        try {
            super.show(fragmentManager, tag);
        } catch (Exception ex) {
            // If the show fails, for example with the IllegalStateException FragmentManager throws
            // after state has been saved, the flag is reset so later shows are not blocked for
            // good.
            dialogShowing.set(false);
        }
    }
}
