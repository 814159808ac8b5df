/*
 * Builds and shows the locked conversion menu for the track at index: six entries, each a dialog
 * object built with this action as parent, so it can reach owner, activity and index.
 */
package com.cyratix.superdem;

import android.app.Activity;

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

        final ChoiceDialog menu = new ChoiceDialog(activity, "変換");
        final ElevationOverwriteDialog elevationDialog = new ElevationOverwriteDialog(this);
        final JoinTrackDialog joinDialog = new JoinTrackDialog(this);
        final TrackListToRouteDialog routeDialog = new TrackListToRouteDialog(this);
        final ToCrossSectionDialog crossSectionDialog = new ToCrossSectionDialog(this);
        final TrackListCleanupDialog cleanupDialog = new TrackListCleanupDialog(this);
        final TrackListReverseTrackDialog reverseDialog = new TrackListReverseTrackDialog(this);
        final AlwaysTrueGetter noOpEntry = new AlwaysTrueGetter(this);

        // Entries are added in this order, so the reverse-track dialog is listed second even
        // though it is constructed later.
        menu.addItem("標高データで書き換える", elevationDialog);
        menu.addItem("逆順のトラック作成", reverseDialog);
        menu.addItem("停止前後をつなげる", joinDialog);
        menu.addItem("ルートへ変換する", routeDialog);
        menu.addItem("断面図へ変換する", crossSectionDialog);
        menu.addItem("クリーンナップ処理をする", cleanupDialog);

        menu.showLocked(activity);

        // True is returned right after the menu is shown; the conversion itself happens in
        // whichever entry the user picks.
        return true;
    }
}
