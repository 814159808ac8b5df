package com.cyratix.superdem;

import android.app.AlertDialog;

class GdbExportDone implements Runnable {

    final GdbExportTask task;
    final FileNames.FlagPairText result;

    GdbExportDone(GdbExportTask t, FileNames.FlagPairText r){
        task = t;
        result = r;
    }

    /**
     * first false means failure. first and second both true means a complete file, shared at once.
     * second false means some data did not fit, so the user is warned and the file is shared after
     * OK.
     */
    @Override
    public void run() {

        task.progress.finish();
        if (result.first) {
            if (result.second) {
                (task.option.menu).callback.onResult(result.text);
                return;
            }
            String title = "出力完了";
            String msg = "データ数が多すぎるフォルダがあったため、ファイルに格納できなかったデータがあります。";
            (new AlertDialog.Builder(task.option.menu.context, R.style.StandardAlertDialog))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new GdbExportOkListener(this)).show();
        } else {
            String title = "出力失敗";
            String msg = "出力ができませんでした。";
            (new AlertDialog.Builder(task.option.menu.context, R.style.StandardAlertDialog))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new GdbExportFailListener(this)).show();
        }

    }

}
