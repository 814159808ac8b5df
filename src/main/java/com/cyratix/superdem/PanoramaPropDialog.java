/*
 * Shows a property's text with move and profile buttons; each button passes an action code, type
 * and propIndex to the hosting activity's TripleIntCallback.onPropAction and then dismisses. The
 * caller fills propText, type and propIndex before show, and onSaveInstanceState and
 * onCreateDialog carry them across recreation. The static showing flag lets only one of these
 * dialogs be requested at a time: show sets it, and it is cleared in onResume or when showing
 * fails.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class PanoramaPropDialog extends DialogFragment
{
  String propText = "";
  int propIndex = 0;
  int type = 0;

  private TextView infoView = null; // Shows the property text
  private Button moveButton = null;
  private Button profileButton = null;

  /**
   * Shared by all instances, so one pending dialog blocks show on any other instance until
   * cleared.
   */
  public static AtomicBoolean showing = new AtomicBoolean(false);

  private String text = "";

  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog result = new Dialog(getActivity());
    Activity activity = getActivity();

    // Restores values saved by onSaveInstanceState when the dialog is recreated, e.g. after
    // rotation; on first creation the caller's field values are kept.
    if (savedInstanceState != null)
    {
      propIndex = savedInstanceState.getInt("propIndex");
      type = savedInstanceState.getInt("type");
      propText = savedInstanceState.getString("propText");
    }

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
    // The button needs no handler body: pressing it just closes the dialog.
    builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
      }
    });

    // Get the layout inflater
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.panoramanameprop_layout, null);

    infoView = (TextView)layout.findViewById(R.id.panoramanameprop_info);
    infoView.setText(propText);
    moveButton = (Button) layout.findViewById(R.id.panoramanameprop_move);
    moveButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Activity activity = getActivity();

        // If the activity is gone or lacks the callback, the button only dismisses.
        if (activity instanceof TripleIntCallback)
        {
          TripleIntCallback callback = (TripleIntCallback)activity;
          callback.onPropAction(0, type, propIndex); // move action
        }

        dismiss();
      }
    });
    profileButton = (Button) layout.findViewById(R.id.panoramanameprop_profile);
    profileButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Activity activity = getActivity();

        if (activity instanceof TripleIntCallback)
        {
          TripleIntCallback callback = (TripleIntCallback)activity;
          callback.onPropAction(2, type, propIndex); // profile action
        }

        dismiss();
      }
    });

    builder.setView(layout);

    // Create the AlertDialog object and return it
    result = builder.create();

    return result;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    PanoramaPropDialog.showing.set(false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt("propIndex", propIndex);
    outState.putInt("type", type);
    outState.putString("propText", propText);
  }

  @Override
  public void show(FragmentManager fragmentManager, String tag)
  {
    // getAndSet tests and sets in one atomic step, so a second call returns before showing.
    if (PanoramaPropDialog.showing.getAndSet(true))
      return;

    try
    {
      super.show(fragmentManager, tag);
    }
    catch (Exception e)
    {
      // Clearing here keeps a failed show from blocking later calls.
      PanoramaPropDialog.showing.set(false);
    }
  }
}
