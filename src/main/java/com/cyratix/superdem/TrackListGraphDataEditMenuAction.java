package com.cyratix.superdem;

import android.app.Activity;

/**
 * Menu of graph display and data edit choices for the track at index.
 */
class TrackListGraphDataEditMenuAction implements ValueProvider<Boolean>
{

    final TrackViewActivity owner;
    final Activity activity;
    final int index;

    TrackListGraphDataEditMenuAction(
            final TrackViewActivity owner,
            final Activity activity, final int index
    )
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get()
    {

        final ChoiceDialog trackconvdialog = new ChoiceDialog(activity, "グラフとデータ編集");
        final TrackListShowGraphAction j0s = new TrackListShowGraphAction(this);
        final EditGraphDataAction j1s = new EditGraphDataAction(this);
        final EditMapDataAction j2s = new EditMapDataAction(this);
        final TrackListGraphNoOpAction j3s = new TrackListGraphNoOpAction(this);

        trackconvdialog.addItem("グラフ表示", j0s);
        trackconvdialog.addItem("データ編集（グラフ）", j1s);
        trackconvdialog.addItem("データ編集（地図）", j2s);

        // Every entry holds this object, so owner and index reach the chosen action as captured
        // here.
        trackconvdialog.showLocked(activity);

        return true;
    }
}
