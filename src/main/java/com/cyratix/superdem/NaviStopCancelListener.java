/*
 * Handles the no button of the stop-navigation dialog; onClick does nothing, so setStartNaviResult
 * is not called and stored state is kept.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

// 処理の補助クラス
class NaviStopCancelListener implements DialogInterface.OnClickListener {
    final NaviStopAction stop;

    NaviStopCancelListener(NaviStopAction n) {
        stop = n;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
