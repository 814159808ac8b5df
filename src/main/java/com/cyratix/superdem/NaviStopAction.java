/*
 * Continuation that NaviStartAction passes to confirmAction. When verbose, debugLog and traceOn
 * are all off, it reports the start index at once; if any of them is on, it first asks whether to
 * stop the running navigation, and NaviStopConfirmListener finishes on yes.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class NaviStopAction implements ValueProvider<Boolean> {

    final NaviStartAction start;

    NaviStopAction(NaviStartAction s) {
        start = s;
    }

    @Override
    public Boolean get() {

        if (!start.owner.app.settings.verbose
        &&  !start.owner.app.settings.debugLog
        &&  !start.owner.app.settings.traceOn)
        {
            start.owner.setStartNaviResult(start.index);
        } else {
            // 停止の確認ダイアログを表示
            AlertDialog.Builder builder = new AlertDialog.Builder(start.activity, R.style.StandardAlertDialog);
            builder
                    .setTitle("ナビの停止")
                    .setMessage("実行中のナビを停止してよろしいですか？")
                    .setPositiveButton("はい", new NaviStopConfirmListener(this))
                    .setNegativeButton("いいえ", new NaviStopCancelListener(this))
                    .show();

        }
        // Returns true even while the stop dialog is still waiting for an answer.
        return true;
    }
}
