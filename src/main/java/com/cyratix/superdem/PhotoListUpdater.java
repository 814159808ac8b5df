/*
 * Runs on the main thread after the worker search: rebuilds visiblePhotos from
 * photoRepository.photos with entries within loadTask.radiusMeters, stopping at maxPhotos, then
 * refreshes the adapter and closes the progress dialog.
 */
package com.cyratix.superdem;

// workerThreadでの検索後、メインスレッドでアダプタへの登録を行う
class PhotoListUpdater implements Runnable {

    final PhotoLoadTask loadTask;

    PhotoListUpdater(PhotoLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {

        // photoRepository にある公開メンバー変数を使い visiblePhotos ベクターをセットする
        loadTask.activity.visiblePhotos.clear();
        for (int i = 0; i < loadTask.activity.photoRepository.photos.size(); i++) {
            if (loadTask.activity.photoRepository.photos.get(i).distance <= loadTask.radiusMeters) {
                loadTask.activity.visiblePhotos.add(new UriDate(loadTask.activity.photoRepository.photos.get(i).uri, loadTask.activity.photoRepository.photos.get(i).date));

                if (loadTask.activity.visiblePhotos.size() >= loadTask.activity.maxPhotos)
                    break;
            }
        }

        loadTask.activity.photoAdapter.notifyDataSetChanged();

        // Dismissing last keeps the dialog up until the list is refreshed.
        loadTask.progressDialog.dismiss();  // ダイアログを閉じる
    }
}
