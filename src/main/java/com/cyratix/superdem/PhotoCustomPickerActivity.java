/*
 * Lets the user pick photos taken near a coordinate passed in the launching intent as "lat" and
 * "lon", with a radius chosen from seven buttons. onCreate starts a HandlerThread, and
 * searchPhotos shows a progress dialog and posts PhotoLoadTask to it. That task runs findPhotos on
 * the GeotaggedPhotoFinder, then posts PhotoListUpdater to the main looper, which fills
 * visiblePhotos and closes the dialog. A later radius change only refilters photoRepository.photos
 * on the main thread and does not search again. currentIndex tracks the photo shown in
 * PhotoPlayView for prev/next and sharing, and "選択完了" returns the adapter's selected URIs as the
 * result.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoCustomPickerActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Started in onCreate and quit in onDestroy; workerHandler queues tasks on it so they run one
     * at a time, in order, off the main thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    private SuperDemApplication application = null;
    public MenuBar menuBar = null;
    public MenuBottomBar menuBottomBar = null;

    private RecyclerView recyclerView;
    PhotoPickerAdapter photoAdapter;
    /**
     * The same value goes to the adapter's columnCount and to the GridLayoutManager, so both agree
     * on the column count.
     */
    private int spanCount = 3; // カラム数

    /**
     * radiusLabels, radiusValues and radiusButtons are parallel by index, and selectedRadiusIndex
     * indexes all three.
     */
    String[] radiusLabels = {"10m", "50m", "100m", "200m", "300m", "500m", "1km"}; // コントロール上の表示文字列
    double[] radiusValues = {10.0, 50.0, 100.0, 200.0, 300.0, 500.0, 1000.0};      // コントロール上の表示位置とradiusの対応
    private Button[] radiusButtons = {null, null, null, null, null, null, null};
    /**
     * Index 2 maps to radiusValues[2] = 100.0 metres, which the first search in onCreate uses and
     * updateRadiusButtons highlights.
     */
    int selectedRadiusIndex = 2;                                                    // 初期選択は100mとする
    GeotaggedPhotoFinder photoRepository = null;

    /**
     * Rebuilt on the main thread by reloadPhotos and PhotoListUpdater; currentIndex and
     * showPhotoAt refer to positions in this list.
     */
    ArrayList<UriDate> visiblePhotos = new ArrayList<UriDate>();  // 表示中のリスト

    /**
     * Both stay 0.0 when the intent lacks the extras.
     */
    double latitude = 0.0, longitude = 0.0;   // 検索の中心座標

    private PhotoPlayView photoPlayView = null;
    /**
     * moveToPhoto and currentPhotoUri check it against visiblePhotos.size() before use.
     */
    private int currentIndex = 0;            // ユーザーが今見ている写真

    /**
     * Both filters stop adding once the list reaches this size, so with 1500 matches only the
     * first 1000 in photos order are kept.
     */
    int maxPhotos = 1000;                    // 写真の最大表示数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photocustompicker);

        application = (SuperDemApplication )getApplication();
        workerThread = new HandlerThread("photoCustomPickerThread");
        workerThread.start();
        // The Handler is tied to workerThread's looper, so the thread must be started before
        // getLooper is called.
        workerHandler = new Handler(workerThread.getLooper());     // workerThreadを使うHandler

        photoRepository = new GeotaggedPhotoFinder(this);

        recyclerView = findViewById(R.id.photocustompickerRecycleview);

        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("lat", 0.0);
        longitude = intent.getDoubleExtra("lon", 0.0);

        photoAdapter = new PhotoPickerAdapter(this);
        photoAdapter.columnCount = spanCount;

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount); // 横3列
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(photoAdapter);

        menuBar = findViewById(R.id.menubarPhotocustompicker);
        menuBar.setTitle("近くの写真を選択");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int mainIndex, int menuIndex) {
                // Closing here skips setResult, so the caller gets the activity's default
                // RESULT_CANCELED.
                if (menuIndex == 0) {
                    closeActivity();
                }
            }
        });

        menuBottomBar = findViewById(R.id.menubottombarPhotocustompicker);
        menuBottomBar.setSectionColor(false);
        TextView itemButton0 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        itemButton0.setVisibility(View.VISIBLE);
        itemButton0.setText("選択完了");

        TextView itemButton1 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        // The second bottom item is hidden, so only itemNumber 0 is acted on.
        itemButton1.setVisibility(View.INVISIBLE);

        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int changeType, int itemNumber) {
                if (itemNumber == 0) {  //選択完了
                    // The result must be set before finish, or the caller would not receive the
                    // selection.
                    saveSelectionResult();
                    closeActivity();
                }

            }
        });

        // Each radius button sets the index, refilters the existing search results and repaints
        // the buttons; tapping 500m sets index 5 and keeps photos whose distance is at most 500.0.
        radiusButtons[0] = findViewById(R.id.menubarPhotocustompickerRadius10 );
        radiusButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 0;
                reloadPhotos(radiusValues[0]);
                updateRadiusButtons();
            }
        });

        radiusButtons[1] = findViewById(R.id.menubarPhotocustompickerRadius50 );
        radiusButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 1;
                reloadPhotos(radiusValues[1]);
                updateRadiusButtons();
            }
        });

        radiusButtons[2] = findViewById(R.id.menubarPhotocustompickerRadius100 );
        radiusButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 2;
                reloadPhotos(radiusValues[2]);
                updateRadiusButtons();
            }
        });

        radiusButtons[3] = findViewById(R.id.menubarPhotocustompickerRadius200 );
        radiusButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 3;
                reloadPhotos(radiusValues[3]);
                updateRadiusButtons();
            }
        });

        radiusButtons[4] = findViewById(R.id.menubarPhotocustompickerRadius300 );
        radiusButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 4;
                reloadPhotos(radiusValues[4]);
                updateRadiusButtons();
            }
        });

        radiusButtons[5] = findViewById(R.id.menubarPhotocustompickerRadius500 );
        radiusButtons[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 5;
                reloadPhotos(radiusValues[5]);
                updateRadiusButtons();
            }
        });

        radiusButtons[6] = findViewById(R.id.menubarPhotocustompickerRadius1000 );
        radiusButtons[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRadiusIndex = 6;
                reloadPhotos(radiusValues[6]);
                updateRadiusButtons();
            }
        });

        // Paints the initial highlight for index 2 before any tap.
        updateRadiusButtons();

        photoPlayView = findViewById(R.id.photoplayview);
        // onDestroy clears this reference only if mapControl still points to this view.
        application.mapControl.photoPlayView = photoPlayView;  // mapControlからPhotoPlayViewを使えるようにする

        // PhotoPlayViewのイベントハンドラの設定
        photoPlayView.infoButton = (ImageButton)findViewById(R.id.photoplayviewButton);
        photoPlayView.prevButton = (ImageButton)findViewById(R.id.photoplayviewPrev);
        photoPlayView.nextButton = (ImageButton)findViewById(R.id.photoplayviewNext);
        photoPlayView.closeButton = (ImageButton)findViewById(R.id.photoplayviewClose);
        photoPlayView.compassView = (ImageView) findViewById(R.id.photoplayviewDirection);
        // Inside the anonymous listeners "this" is the listener, so the activity is captured here
        // for its methods and as the Toast context.
        PhotoCustomPickerActivity activity = this;
        photoPlayView.setListener(new SizeCallback() {
            @Override
            public void onPhotoStep(int step, int style) {
                // style 3 here means prev/next, and step is -1 for the previous photo and 1 for the
                // next.
                if (style == 3) {
                    // moveToPhoto returns false at either end of visiblePhotos, and the index then
                    // stays unchanged.
                    if (!activity.moveToPhoto(step)) {
                        Toast t = Toast.makeText(activity, "これ以上写真はありません", Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
            }

            @Override
            public void onInfoClick(int style) {
                Uri sendUri = null;

                // Only style 3 shares; any other style leaves sendUri null.
                if (style == 3)  //外部に写真を表示（外部の表示アプリ・編集アプリ・共有アプリ）
                    sendUri = currentPhotoUri();

                if (sendUri != null) {
                    // 本体の写真を外部へ渡したり・外部アプリに表示させたりするための処理

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The grant lets the receiving app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, sendUri);
                    Intent chooserIntent = Intent.createChooser(intent, "外部への出力");  //アプリ選択のダイアログ
                    // The chooser starts only if some activity handles ACTION_SEND for image/jpeg.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooserIntent);
                    }

                }

                // Runs for style 3 whether or not a share was started.
                if (style == 3)  //外部に写真を表示してフェードアウト
                    photoPlayView.hideAndNotify();
            }
        });

        // The first search runs only after every view and listener is wired, using the 100 m
        // default.
        searchPhotos(radiusValues[selectedRadiusIndex]);
    }

    void closeActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // quit() stops the looper and discards tasks not yet run.
        workerThread.quit();
        // The reference check avoids clearing a view that mapControl has since been given by
        // another screen.
        if (application != null && application.mapControl != null && application.mapControl.photoPlayView == photoPlayView) {
            application.mapControl.photoPlayView = null;
        }
        super.onDestroy();
    }

    private void saveSelectionResult() {
        List<Uri> selectedUris = photoAdapter.getSelectedUris();
        Intent result = new Intent();
        // putParcelableArrayListExtra needs an ArrayList, so the list is copied into one.
        result.putParcelableArrayListExtra("selectedImageUris", new ArrayList<>(selectedUris));
        setResult(RESULT_OK, result);
    }

    void reloadPhotos(double radiusMeters) {

        // visiblePhotosを更新し半径以下のデータを表示する
        visiblePhotos.clear();
        // Selection is cleared before the list is rebuilt, so each radius change starts with
        // nothing selected.
        photoAdapter.clearSelection();
        for (int i = 0; i < photoRepository.photos.size(); i++) {
            if (photoRepository.photos.get(i).distance <= radiusMeters) {
                visiblePhotos.add(new UriDate(photoRepository.photos.get(i).uri, photoRepository.photos.get(i).date));

                if (visiblePhotos.size() >= maxPhotos)
                    break;
            }
        }
        // The whole list is replaced, so the adapter is refreshed in full.
        photoAdapter.notifyDataSetChanged();
    }

    // 写真を検索しアダプタに登録する
    void searchPhotos(double radiusMeters) {
        FragmentManager fragmentManager = getFragmentManager();
        // findPhotos receives this dialog, so it is switched to determinate mode before the worker
        // task is posted.
        final ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.title = "写真を検索中";
        progressDialog.showCancel = true;
        progressDialog.show(fragmentManager, "L");
        progressDialog.setIndeterminate(false);
        progressDialog.setDeterminate();

        // キャンセル実行時のアクションの定義
        // キャンセルしてもメインスレッドからベクタを操作しないことですれ違いの問題は起きない。
        // 単にworkerThreadのループを中止させるだけ。
        progressDialog.cancelTask = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                photoRepository.cancelled = true;
                return true;
            }
        };

        workerHandler.post(new PhotoLoadTask(this, progressDialog, radiusMeters));      //PhotoLoadTask を　workerThread実行 (workerThreadではworkerHandlerでパイプライン処理となる)
    }

    // 半径指定のボタンの色だけを更新する
    void updateRadiusButtons() {
        // The selected button gets amber text on the black shape; every other button gets plain
        // text on the amber shape.
        for (int i = 0; i < radiusButtons.length; i++) {
            if (selectedRadiusIndex == i) {
                radiusButtons[i].setTextColor(getResources().getColor(R.color.superTextAmber3));
                radiusButtons[i].setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_black_5dp));
            }
            else {
                radiusButtons[i].setTextColor(getResources().getColor(R.color.superText));
                radiusButtons[i].setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
            }
        }
    }

    boolean moveToPhoto(int delta) {
        // visiblePhotos上の位置 (currentIndex) から delta 枚分移動した先の写真を表示する
        // 写真がない場合は false をかえす。

        int newCol = currentIndex + delta * 1;

        if (newCol >= 0 && newCol < visiblePhotos.size()) {
            currentIndex = newCol;
            Uri uri = visiblePhotos.get(newCol).uri;

            int style = 0;
            if (delta < 0)
                style = 2;   // 前写真
            else
                style = 1;   // 次写真

            // true is returned once the index moves, even if the load yields no bitmap and nothing
            // is shown.
            LoadedPhoto ph = PhotoListView.loadPhoto(this, uri, -1);
            if (ph != null) {
                if (ph.bitmap != null) {
                    showPhoto(ph.bitmap, ph.date, 0, ph.bearing, style);            // 写真を表示するための処理
                }
            }
            return true;
        }
        return false;  // 該当写真がない
    }

    Uri currentPhotoUri() {
        // An empty list or an out-of-range index gives null, and onInfoClick then shares nothing.
        if (currentIndex >= 0 && currentIndex < visiblePhotos.size()) {
            return visiblePhotos.get(currentIndex).uri;
        }
        else
            return null;
    }

    // 指定の写真を表示する
    void showPhotoAt(int timelineCol) {
        currentIndex = timelineCol;  // PhotoPlayViewを表示するときのcolumnの値をセットしておく
        // A negative column is clamped to 0 but shows no photo; -3 sets currentIndex to 0 and
        // fails the range check below.
        if (currentIndex < 0) currentIndex = 0;

        // An index past the end still updates currentIndex but shows nothing.
        if (timelineCol >= 0 && timelineCol < visiblePhotos.size()) {
            LoadedPhoto ph = PhotoListView.loadPhoto(this, visiblePhotos.get(timelineCol).uri, -1);
            if (ph != null)
                showPhoto(ph.bitmap, ph.date, 0, ph.bearing, 0);
        }
    }

    void showPhoto(Bitmap bm, Date date, int tapPosX, double heading, int style) {
        // The style is reset to 3 before every photo, which is the style the listener's prev/next
        // and share branches check.
        photoPlayView.setStyle(3);
        // The view is handed this action, which releases its bitmap when the view invokes it.
        ValueProvider action = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                photoPlayView.clearBitmap(); // bitmapのメモリの解放
                return true;
            }
        };
        photoPlayView.showPhoto(bm, date, tapPosX, heading, style, true, action);
    }
}
