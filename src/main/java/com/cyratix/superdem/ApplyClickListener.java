package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

class ApplyClickListener implements View.OnClickListener {
    final DialogLayoutListener layoutListener;

    ApplyClickListener(DialogLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    public void onClick(View v) {
        MapCustomLayerPropDialog owner = layoutListener.owner;
        // The title is written before any check, so even a rejected click leaves layerProps.title
        // holding the typed text.
        owner.layerProps.title = owner.nameEdit.getText().toString();
        if (layoutListener.owner.layerProps.kind.equals(""))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(layoutListener.owner.getActivity(), R.style.StandardAlertDialog);
            builder.setTitle("地図＃１")
                    .setMessage("地図＃１は「なし」にすることはできません")
                    .setPositiveButton("OK", new NoneSourceAlertListener(this)).show();
            return;
        }
        else if (layoutListener.owner.layerProps.title.equals(""))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(layoutListener.owner.getActivity(), R.style.StandardAlertDialog);
            builder.setTitle("名称未設定")
                    .setMessage("名称を入れてください")
                    .setPositiveButton("OK", new EmptyNameAlertListener(this)).show();
            return;
        }
        else if (layoutListener.application.customLayerStore.hasOtherLayerWith(layoutListener.owner.layerProps.id, layoutListener.owner.layerProps.title))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(layoutListener.owner.getActivity(), R.style.StandardAlertDialog);
            builder.setTitle("名称の重複")
                    .setMessage("同じ名称があります\n変更してください")
                    .setPositiveButton("OK", new DuplicateNameAlertListener(this)).show();
            return;
        }

        // Either the kind or the url naming a seamless map selects it. The v2 name is tested
        // first, and each looks up its note under the matching ui_ entry id.
        if (owner.layerProps.kind.equals("us_seamless_gmap_v2") || owner.layerProps.url.equals("us_seamless_gmap_v2"))
        {
            int itemIndex = owner.mapControl.mapInfoStore.indexOfEntryId("ui_seamless_gmap_v2");
            if (itemIndex!=-1)
            {
                owner.layerProps.copyright = owner.mapControl.mapInfoStore.getEntryNote(itemIndex);
            }
        }
        else if (owner.layerProps.kind.equals("us_seamless_gmap") || owner.layerProps.url.equals("us_seamless_gmap"))
        {
            int itemIndex = owner.mapControl.mapInfoStore.indexOfEntryId("ui_seamless_gmap");
            if (itemIndex!=-1)
            {
                owner.layerProps.copyright = owner.mapControl.mapInfoStore.getEntryNote(itemIndex);
            }
        }
        else
        {
            owner.layerProps.copyright = "";
        }

        owner.layerProps.enabled = true;

        Activity activity =  owner.getActivity();
        // A host that does not implement CustomLayerEditListener gets no result, but the dialog still
        // closes.
        if (activity instanceof CustomLayerEditListener)
        {
            CustomLayerEditListener listener = (CustomLayerEditListener) activity;

            listener.onCompleted(true,owner.layerProps,owner.editIndex,owner.displayParams,owner.mapMenuDialog);
        }
        // Closing is done explicitly here because the positive button's click handler was
        // replaced, so a failed check above leaves the dialog open.
        layoutListener.dialog.dismiss();
    }
}
