/*
 * Builds the conversion menu for one track as a ChoiceDialog with six entries. Each entry is an
 * action object holding a reference back to this instance. When an action runs, it reads the
 * activity, the context and the track index from this instance. The dialogs and listeners in the
 * other files reach the track manager and map control through these three fields.
 */
package com.cyratix.superdem;

import android.content.Context;

//　トラックの変換メニュー
class ConvertOptionsDialog implements ValueProvider<Boolean> {

    /**
     * The activity gives the actions access to app.trackManager, app.mapControl and settings.
     */
    final MapsActivity activity;
    /**
     * The context is used as the parent of every AlertDialog the actions show.
     */
    final Context context;
    /**
     * Position of the selected track in trackManager.tracks; every action works on this one entry.
     */
    final int index;


    ConvertOptionsDialog(MapsActivity activity, Context context, int index) {
        this.activity = activity;
        this.context  = context;
        this.index    = index;
    }

    @Override
    public Boolean get() {
        // A fresh menu and fresh action objects are built on each call, so no state carries over
        // between openings.
        ChoiceDialog dlg = new ChoiceDialog(this.context, "変換");
        // 標高データで書き換える
        TrackElevationOverwriteAction elevationOverwriteAction = new TrackElevationOverwriteAction(this);
        // 停止前後をつなげる
        ConnectTracksDialog connectTracksDialog = new ConnectTracksDialog(this);
        // ルートへ変換
        ToRouteDialog toRouteDialog = new ToRouteDialog(this);
        // 断面図へ変換
        ToSectionDialog toSectionDialog = new ToSectionDialog(this);
        // クリーンナップ処理
        CleanupDialog cleanupDialog = new CleanupDialog(this);
        // 逆順トラック作成
        ReverseTrackDialog reverseDialog = new ReverseTrackDialog(this);
        // No Operation.
        ConvertOptionsNoOpAction noOpAction = new ConvertOptionsNoOpAction(this);

        dlg.addItem("標高データで書き換える", elevationOverwriteAction);
        dlg.addItem("逆順のトラック作成", reverseDialog);
        dlg.addItem("停止前後をつなげる", connectTracksDialog);
        dlg.addItem("ルートへ変換する", toRouteDialog);
        dlg.addItem("断面図へ変換する", toSectionDialog);
        dlg.addItem("クリーンナップ処理をする", cleanupDialog);
        dlg.show();
        // Returns true once the menu is shown; the chosen entry does its own work afterwards.
        return true;
    }
}
