package com.cyratix.superdem;

import android.app.Activity;

/**
 * Conversion menu for one track. Each entry holds this object, so owner, activity, index and
 * option reach the chosen dialog unchanged.
 */
class TrackConversionMenuAction implements ValueProvider<Boolean>
{

    final TrackViewActivity owner;
    final Activity activity;
    final int index;
    final int option;

    TrackConversionMenuAction(final TrackViewActivity owner, final Activity activity, final int index, final int option)
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
        this.option = option;
    }

    @Override
    public Boolean get()
    {

        final ChoiceDialog trackconvdialog = new ChoiceDialog(activity, "変換");
        final ElevationOverwriteDialog j0s = new ElevationOverwriteDialog(this);
        final JoinTrackDialog j1s = new JoinTrackDialog(this);
        final TrackListToRouteDialog j2s = new TrackListToRouteDialog(this);
        final ToCrossSectionDialog j3s = new ToCrossSectionDialog(this);
        final TrackListCleanupDialog j4s = new TrackListCleanupDialog(this);
        final TrackListReverseTrackDialog j5s = new TrackListReverseTrackDialog(this);
        final AlwaysTrueGetter j6s = new AlwaysTrueGetter(this);

        trackconvdialog.addItem("標高データで書き換える", j0s);
        trackconvdialog.addItem("逆順のトラック作成", j5s);
        trackconvdialog.addItem("停止前後をつなげる", j1s);
        trackconvdialog.addItem("ルートへ変換する", j2s);
        trackconvdialog.addItem("断面図へ変換する", j3s);
        trackconvdialog.addItem("クリーンナップ処理をする", j4s);

        // Returns true once the menu is shown. The chosen conversion runs later from its own
        // dialog object, not inside this call.
        trackconvdialog.showLocked(activity);

        return true;
    }
}
