/*
 * Shows a bitmap read from the file path in the launching intent and lets the user share it or
 * save it to the photo store. onCreate decodes the file into the bitmap field, then a one-shot
 * global layout listener hands it to the track view once the view has a size, shrinking very large
 * images first. The bottom bar's first button opens a choice dialog whose share and store actions
 * both write the bitmap as a JPEG through the renderer's saveJpeg before sending or copying it.
 * The second button ends the screen with recreate set to true, while Back and the top bar end it
 * with recreate false.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PDFImageViewActivity extends androidx.appcompat.app.AppCompatActivity {

    private PDFTrackImageView trackImageView = null;

    private SettingsStore instanceProvider = SettingsStore.getInstance();
    private SuperDemApplication app = null;

    MenuBar topMenuBar = null;
    private MenuBottomBar bottomMenuBar = null;

    //写真ストレージへの書き込みが許可されているか
    private boolean[] allowExternalWrite = new boolean[]{true};

    /**
     * Decoded in onCreate and read later by the layout listener and by both dialog actions; stays
     * null when the intent has no path or the bytes cannot be read or decoded.
     */
    private Bitmap bitmap = null;


    //ファイル->ファイルの中身

    private byte[] readFileBytes(File f) {
        //サイズとる
        int filesize = (int) f.length();
        // Returns null when the file cannot be opened or fully read. The array is sized from the
        // file length.
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(f);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream(fileInputStream);
        DataInputStream dis = new DataInputStream(bis);
        // readFully throws EOFException if the file holds fewer bytes than the recorded length,
        // and the catch turns that into null.
        byte[] s = new byte[filesize];

        try {
            dis.readFully(s, 0, filesize);
        } catch (Exception e) {
            return null;
        } finally {
            // Closing the outer stream closes the buffered and file streams beneath it; a failing
            // close is ignored because the outcome is already decided by then.
            try {
                dis.close();
            } catch (Exception e) {

            }
        }
        return s;
    }

    //bitmapをいったんファイルに保存し、その中身を写真ストレージに保存

    private void saveBitmapToGallery(Bitmap bitmap, String fileName) {

        // saveJpeg returns the path it wrote, and that file is read back so the photo store
        // receives the JPEG bytes rather than the bitmap itself.
        String filePath = app.mapControl.pdfManager.renderer.saveJpeg(bitmap, fileName + ".jpg");

        byte[] bytes = readFileBytes(new File(filePath));
        // When the file cannot be read back, no dialog appears and nothing is stored.
        if (bytes != null) {
            //写真ストレージに保存を試みる
            AlertDialog.Builder builder = null;
            DialogInterface.OnClickListener listener = null;
            // A non-null Uri means the row exists and its bytes were written; either outcome is
            // shown in a dialog whose OK listener does nothing beyond closing it.
            if (insertImageToMediaStore(bytes) != null) {
                //成功
                builder = new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("保存完了").setMessage("写真ストレージに保存しました");
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
            } else {
                //失敗
                builder = new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("保存失敗").setMessage("写真ストレージへの保存ができませんでした");
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
            }
            builder.setPositiveButton("OK", listener)
                    .show();
        }
    }

    /**
     * On API 29 and above, the row is inserted with IS_PENDING=1 so it stays hidden while its
     * bytes are written, then set back to 0. If the write throws an IOException, the row is
     * deleted and null is returned.
     */
    private Uri insertImageToMediaStore(byte[] bytes) {
        ContentValues contentValues = new ContentValues();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        ContentResolver contentResolver = getContentResolver();
        // From API 29 the primary external volume's image collection is used, older versions use
        // the legacy external content URI; a null result means the provider created no row.
        Uri uri = contentResolver.insert((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) {
            return null;
        }

        // An IOException while opening or writing deletes the half-made row, so no empty image is
        // left in the store.
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {

            DataOutputStream dataStream = new DataOutputStream(outputStream);
            dataStream.write(bytes);
            dataStream.flush();
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            contentResolver.delete(uri, null, null);
            return null;
        }

        // Cleared so the update changes only IS_PENDING. Below API 29 no update is made.
        contentValues.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(uri, contentValues, null, null);
        }

        return uri;
    }


    /**
     * Sets RESULT_OK with recreate=false before finishing; both the top bar's back item and the
     * Back key end the screen this way.
     */
    void finishWithoutRecreate() {
        Intent intent = new Intent();
        intent.putExtra("recreate", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds three choices, each paired with a provider whose get() does the work and returns
     * true, then shows the dialog with showLocked on this activity.
     */
    void showImageActionDialog() {

        //選択式のダイアログ
        ChoiceDialog dialog = new ChoiceDialog(this, "画像の操作");
        PDFImageViewActivity host = this;
        ValueProvider<Boolean> shareProvider = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                //bitmap保存
                String filePath = app.mapControl.pdfManager.renderer.saveJpeg(bitmap, "output.jpg");


                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException; sharing always reuses the name
                // output.jpg, so each share overwrites the previous file.
                Uri uri = FileProvider.getUriForFile(host, "com.cyratix.superdem.fileprovider", new File(filePath));

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The read grant on the content Uri lets the receiving app open the JPEG without
                // needing its own storage access.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent choosooser = Intent.createChooser(intent, "画像の共有");

                // The plain send intent is resolved rather than the chooser; if no app accepts
                // image/jpeg, nothing starts and no message is shown.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(choosooser);
                }
                return true;
            }
        };
        ValueProvider<Boolean> storeProvider = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                //保存
                if (allowExternalWrite[0]) {
                    //日本時間の日時からファイル名を作成
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                    // The name has the form yyyy-MM-dd-HH-mm-ss in Tokyo time whatever the device
                    // zone, and Locale.US keeps its digits ASCII.
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    String date = sdf.format(new Date());

                    String fileName = date + ".jpg";

                    // The name passes through FileNames.sanitizeFileName before the renderer uses
                    // it as a file name.
                    saveBitmapToGallery(bitmap, FileNames.sanitizeFileName(fileName));
                } else {
                    //アクセス権がないことを知らせる

                    AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.StandardAlertDialog).setTitle("写真ストレージへのアクセス権限").setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
                return true;
            }
        };
        ValueProvider<Boolean> nothingProvider = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                //何もしない

                return true;
            }
        };
        dialog.addItem("共有", shareProvider);
        dialog.addItem("写真ストレージに保存", storeProvider);
        dialog.addItem("キャンセル", nothingProvider);

        dialog.showLocked(this);
    }


    /**
     * Only sets the result; the bottom bar's handler calls finish right after it.
     */
    void setRecreateResult() {
        Intent intent = new Intent();
        intent.putExtra("recreate", true);
        setResult(Activity.RESULT_OK, intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdfimage);
        app = (SuperDemApplication) this.getApplication();

        topMenuBar = findViewById(R.id.menubarPdfimage);
        topMenuBar.setTitle("イメージ");
        topMenuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int mode, int selectedIndex) {
                // Index 0 of the top bar is the back item; other selections are ignored.
                if (selectedIndex == 0) {
                    //戻る
                    finishWithoutRecreate();
                }
            }
        });

        //Bottom Menu
        bottomMenuBar = (MenuBottomBar) findViewById(R.id.menubottombarPdfimage);

        //作成完了ボタン
        TextView item = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
        item.setVisibility(View.VISIBLE);
        item.setText("作成完了");

        //設定変更ボタン
        item = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem1);
        item.setVisibility(View.VISIBLE);
        item.setText("設定変更");

        bottomMenuBar.setListener(new RangeChangeListener() {
            @Override
            //左から0, 1
            public void onBarItemClick(int mode, int index) {
                // Index 0 is the leftmost bottom item and index 1 the next; any other index does
                // nothing.
                switch (index) {
                    case 0:
                        //画像の操作を選ばせる
                        showImageActionDialog();
                        break;
                    case 1:
                        setRecreateResult();
                        //この画面は終わる
                        finish();

                        break;
                }
            }
        });


        // Get intent
        Intent intent = getIntent();

        // Without the intent or the path extra the bitmap stays null and the view shows nothing;
        // the write flag defaults to true when the extra is absent.
        if (intent != null) {
            String filePath = intent.getStringExtra("filepath");

            if (filePath != null) {
                byte[] s = readFileBytes(new File(filePath));
                // decodeByteArray returns null for bytes that are not a decodable image, which
                // also leaves the view empty.
                bitmap = (s != null) ? BitmapFactory.decodeByteArray(s, 0, s.length) : null;
            }
            //アクセス権
            allowExternalWrite[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);

        }

        //メイン画像表示
        trackImageView = (PDFTrackImageView) findViewById(R.id.pdfimageviewImageView);

        // The view has no size before its first layout and fitToView divides by getWidth and
        // getHeight, so the image is set only once layout has happened; the listener removes
        // itself so later layouts do not reset the zoom.
        trackImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topMenuBar.setProgressVisible(false);

                if (bitmap != null) {
                    // The threshold is 31,457,280 pixels, but the reduction target is 30,000,000.
                    // The factor is applied to both sides, so it is the square root of the area
                    // ratio. For example, 8000x5000 (40,000,000) gets factor about 0.866, which
                    // gives about 6928x4330, or about 30,000,000 pixels.
                    final float megaPixelLimit = 30 * 1024 * 1024;

                    float pixelCount = bitmap.getWidth() * bitmap.getHeight();
                    //大きすぎる画像は縮小し、等倍より拡大させない
                    if (pixelCount >= megaPixelLimit) {
                        Bitmap s = scaleBitmap(bitmap, (float) Math.sqrt(30000000f / pixelCount));
                        // The reduced copy gets a max scale of 1.0 so pinching cannot enlarge it
                        // past its own pixels; smaller images get -1, which leaves only the view's
                        // fixed 5x cap.
                        trackImageView.setImage(s, 1.0f);
                    } else {
                        trackImageView.setImage(bitmap, -1f);
                    }
                }

                trackImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }


    /**
     * Multiplies both sides by the same factor and truncates to int, so the aspect ratio is kept.
     * E.g. 6000x6000 (36,000,000) gets factor sqrt(30/36) ≈ 0.913 and becomes 5477x5477; filter
     * true smooths the result.
     */
    public Bitmap scaleBitmap(Bitmap bm, float baseScale) {
        //baseScaleは無条件拡大・縮小率

        int width = (int) (bm.getWidth() * baseScale);
        int height = (int) (bm.getHeight() * baseScale);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, width, height, true);

        return resizedBitmap;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here instead of by super.onKeyDown, so the result is always set with
        // recreate=false before finishing.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finishWithoutRecreate();

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


}
