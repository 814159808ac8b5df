/*
 * Shows a generated share image for a track, lets the user regenerate it with new settings or a
 * chosen photo, and then share or save it. The current image lives in
 * app.mapControl.pdfManager.preview, along with the settings, selectedIndex and outputPath that
 * the other methods read and write. Changing settings runs showPropertyDialog, then
 * onTrackPropDialogClosed, then either the photo picker or generateImage. A picked photo goes
 * through onPickResult and handleImagePickResult into generateImage with that bitmap. Sharing
 * writes the preview to a JPEG and passes a FileProvider URI to a chooser, while saving copies the
 * JPEG bytes into MediaStore; finishAndRelease recycles the preview on exit.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements SearchCallback so that the property dialog's result arrives in
 * onTrackPropDialogClosed.
 */
public class PDFTrackViewActivity extends AppCompatActivity implements SearchCallback {

    private PDFTrackImageView imageView = null;
    private SettingsStore preferences = SettingsStore.getInstance();

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed, before it is started, which the Activity Result API requires; picker results
     * come back through onPickResult.
     */
    public final ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onPickResult
            );
    /**
     * Stays null until onCreate, so every method that reaches pdfManager through it must run after
     * onCreate.
     */
    private SuperDemApplication app = null;

    MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    /**
     * Gates both the photo picker and saving to photo storage; onCreate sets it from the launching
     * intent, defaulting to true.
     */
    private boolean[] externalWriteAllowed = {true};

    private void onPickResult(ActivityResult result) {
        // This launcher carries only the photo pick, so the fixed code 32 always passes the
        // request check in handleImagePickResult.
        handleImagePickResult(result.getResultCode(), 32, result);
    }

    // 選択した写真から画像を再作成
    private void handleImagePickResult(int resultCode, int requestCode, ActivityResult result) {
        // A cancelled or failed pick does nothing, so the current preview stays on screen.
        if (resultCode == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            if (requestCode == 32 && resultData != null) {
                Uri uri = resultData.getData();
                LoadedPhoto photoView = PhotoListView.loadPhoto(this, uri, -1);
                Bitmap bmp = photoView.bitmap;
                // If the photo cannot be decoded into a bitmap, no regeneration starts and no
                // message is shown.
                if (bmp != null) {
                    // Renders for the index that was last stored on pdfManager, by the property
                    // dialog or an earlier run.
                    generateImage(app.mapControl.pdfManager.selectedIndex, bmp);
                }
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or fully read.
     */
    private byte[] readFileBytes(File file) {
        // The buffer is sized to the file length at call time, so a 2,048-byte file gives a
        // 2,048-byte array that readFully must fill completely, or the method returns null.
        int iFileSize = (int) file.length();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        byte[] btResourceBuffer = new byte[iFileSize];
        try {
            dis.readFully(btResourceBuffer, 0, iFileSize);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
        return btResourceBuffer;
    }

    /**
     * Renders the bitmap to a JPEG through the renderer, reads that file back as bytes, and copies
     * them into MediaStore, then reports success or failure in a dialog. If the file cannot be
     * read back, no dialog is shown at all.
     */
    private void saveImageAndNotify(Bitmap bitmap, String sName) {
        // The name gets ".jpg" appended, so "Hike" is saved as "Hike.jpg"; saveJpeg returns the
        // path actually written.
        String sFile = app.mapControl.pdfManager.renderer.saveJpeg(bitmap, sName + ".jpg");
        File src = new File(sFile);
        byte[] buffer = readFileBytes(src);
        if (buffer != null) {
            Uri savedUri = writeToMediaStore(buffer);
            if (savedUri != null) {
                new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                        .setTitle("保存完了")
                        .setMessage("写真ストレージに保存しました")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } else {
                new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                        .setTitle("保存失敗")
                        .setMessage("写真ストレージへの保存ができませんでした")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Inserts a new image row and writes the given bytes into it. When the write throws an
     * IOException, the row is removed and null is returned.
     */
    private Uri writeToMediaStore(byte[] buffer) {
        ContentValues values = new ContentValues();
        // On Q and later, IS_PENDING=1 keeps the new row hidden from other apps until the bytes
        // are written and the flag is cleared below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        ContentResolver resolver = getContentResolver();
        Uri outputUri = null;
        Uri externalUri = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        outputUri = resolver.insert(externalUri, values);
        // The bytes are already JPEG, so they are copied as they are; try-with-resources closes
        // the stream even if the write throws.
        try (OutputStream outputStream = getContentResolver().openOutputStream(outputUri)) {
            DataOutputStream dos = new DataOutputStream(outputStream);
            dos.write(buffer);
            dos.flush();
            dos.close();
        } catch (IOException ie) {
            ie.printStackTrace();
            // Removing the row on failure keeps a half-written entry out of the gallery.
            resolver.delete(outputUri, null, null);
            return null;
        }
        // Clearing first makes the update touch only IS_PENDING. Before Q, no update is made.
        values.clear();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(outputUri, values, null, null);
        }
        return outputUri;
    }

    @Override
    public void onTrackPropDialogClosed(boolean allow, boolean isParent, PdfSettings param, int selectedIdx, String shareText) {
        // When the dialog is dismissed without allow, neither the settings nor the image change.
        if (allow) {
            // The fields are copied into the existing settings object instead of replacing it, so
            // anything else that holds pdfManager.settings sees the new values.
            PdfSettings baseLayerParam = app.mapControl.pdfManager.settings;
            baseLayerParam.graphType = param.graphType;
            baseLayerParam.removeStart = param.removeStart;
            baseLayerParam.removeLast = param.removeLast;
            baseLayerParam.showDate = param.showDate;
            baseLayerParam.showArrow = param.showArrow;
            app.mapControl.pdfManager.selectedIndex = selectedIdx;
            // The dialog's text becomes outputPath, which later serves as the prefix of the
            // Twitter share text and the base of the saved file name.
            app.mapControl.pdfManager.outputPath = shareText;
            // With isParent, the image is only regenerated after the user picks a photo; otherwise
            // it is rendered right away without one.
            if (isParent) {
                launchImagePicker();
            } else {
                generateImage(selectedIdx, null);
            }
        }
    }

    void finishAndRelease() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
        // preview 解放
        if (app.mapControl.pdfManager.preview != null) {
            app.mapControl.pdfManager.preview.recycle();
            app.mapControl.pdfManager.preview = null;
        }
    }

    void showCreateFailedDialog() {
        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("SNSシェア画像")
                .setMessage("作成できませんでした")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only delegates; the photo pick result arrives through pickImageLauncher instead.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdftrack);
        app = (SuperDemApplication) (getApplication());
        menuBar = (MenuBar) findViewById(R.id.menubarPdftrack);
        menuBar.setTitle("SNSシェア画像");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int menuType, int itemIndex) {
                // Item 0 of the top bar leaves the screen the same way the back key does.
                if (itemIndex == 0) {
                    finishAndRelease();
                }
            }
        });
        menuBottomBar = (MenuBottomBar) findViewById(R.id.menubottombarPdftrack);
        TextView item0 = menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item0.setVisibility(View.VISIBLE);
        item0.setText("作成完了");
        TextView item1 = menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        item1.setVisibility(View.VISIBLE);
        item1.setText("設定変更");
        TextView item2 = menuBottomBar.findViewById(R.id.menuBottomBarItem2);
        item2.setVisibility(View.VISIBLE);
        item2.setText("写真変更");
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int menuType, int itemIndex) {
                // The bottom bar reports the tapped item in itemIndex: 0 opens sharing, 1 opens
                // settings, 2 changes the photo.
                if (itemIndex == 0) {
                    showShareMenu();
                } else if (itemIndex == 1) {
                    int selectedIndex = app.mapControl.pdfManager.selectedIndex;
                    showPropertyDialog(selectedIndex);
                } else if (itemIndex == 2) {
                    launchImagePicker();
                }
            }
        });
        imageView = (PDFTrackImageView) findViewById(R.id.pdftrackviewImageView);
        // Waits for the first layout so the image view has its size before the preview is set, and
        // removes itself so this runs only once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hides the menu bar's progress indicator once the screen is laid out.
                menuBar.setProgressVisible(false);
                if (app.mapControl.pdfManager.preview != null) {
                    imageView.setImage(app.mapControl.pdfManager.preview, -1.0F);
                }
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is missing, access stays allowed.
            externalWriteAllowed[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishAndRelease so the result is set and the preview is released,
        // rather than only closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAndRelease();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens a single-image document picker wrapped in a chooser, with the result going to
     * onPickResult. Without storage access it shows an explanation instead.
     */
    void launchImagePicker() {
        if (externalWriteAllowed[0]) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            Intent pickerIntent = Intent.createChooser(intent, "写真を選択してください");
            pickImageLauncher.launch(pickerIntent);
        } else {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("写真ストレージへのアクセス権限")
                    .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n" +
                            "[設定]アプリで、ストレージへのアクセスを許可してください")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Offers share, Twitter(X), save and cancel in a ChoiceDialog; each action is a ValueProvider
     * that returns true once it has run.
     */
    void showShareMenu() {
        ChoiceDialog dialog = new ChoiceDialog(this, "画像の操作");

        final Activity host = this;

        ValueProvider shareAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Each share writes the preview to the same "output.jpg", overwriting the previous
                // export, and exposes it through a FileProvider URI whose authority must match a
                // provider declared for the app.
                String strPath = app.mapControl.pdfManager.renderer.saveJpeg(app.mapControl.pdfManager.preview, "output.jpg");
                File path = new File(strPath);
                Uri uri = FileProvider.getUriForFile(
                        host, "com.cyratix.superdem.fileprovider", path);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooserIntent = Intent.createChooser(shareIntent, "画像の共有");
                // share intentからアプリが存在した場合
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooserIntent);
                }
                return true;
            }
        };

        ValueProvider twitterAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                String strPath = app.mapControl.pdfManager.renderer.saveJpeg(app.mapControl.pdfManager.preview, "output.jpg");
                // For example, outputPath "Mt. Fuji" gives the text "Mt. Fuji Powered by #スーパー地形".
                String shareText = app.mapControl.pdfManager.outputPath + " Powered by #スーパー地形";
                File path = new File(strPath);
                Uri uri = FileProvider.getUriForFile(
                        host, "com.cyratix.superdem.fileprovider", path);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // The second setType replaces "text/plain", so the intent is sent as image/jpeg
                // and carries both the text and the image stream.
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooserIntent = Intent.createChooser(shareIntent, "Twitterアプリを選んでください");
                // share intentからアプリが存在した場合
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooserIntent);
                }
                return true;
            }
        };

        ValueProvider saveAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                if (externalWriteAllowed[0]) {
                    String outputName = app.mapControl.pdfManager.outputPath;
                    // The sanitized name is passed on, and saveImageAndNotify appends ".jpg" to
                    // it.
                    outputName = FileNames.sanitizeFileName(outputName);
                    saveImageAndNotify(app.mapControl.pdfManager.preview, outputName);
                } else {
                    new AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("写真ストレージへのアクセス権限")
                            .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n" +
                                    "[設定]アプリで、ストレージへのアクセスを許可してください")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                return true;
            }
        };

        ValueProvider cancelAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Cancel only closes the menu.
                return true;
            }
        };

        dialog.addItem("共有", shareAction);
        dialog.addItem("Twitter(X)", twitterAction);
        dialog.addItem("写真ストレージに保存", saveAction);
        dialog.addItem("キャンセル", cancelAction);
        dialog.showLocked(this);
    }

    void showPropertyDialog(int selectedIndex) {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        TrackPropDialog dialog = new TrackPropDialog();
        // Prefills the dialog with the current settings, track index and output text.
        dialog.applyProperties(app.mapControl.pdfManager.settings, selectedIndex, app.mapControl.pdfManager.outputPath);
        dialog.show(fm, "PDFTrackProperty");
    }

    /**
     * Renders the page for selectedIndex, overlaying the given photo when bitmap is not null, and
     * shows an indeterminate progress dialog until the callback fires.
     */
    void generateImage(int selectedIndex, Bitmap bitmap) {
        // ProgressDialog is shown through the framework FragmentManager, while TrackPropDialog
        // uses the support one.
        FragmentManager fm = getFragmentManager();
        final ProgressDialog progress = new ProgressDialog();
        progress.title = "作成中";
        progress.setIndeterminate(true);
        progress.show(fm, "L");
        ResultCallback<Bitmap> callback = new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap bmp) {
                // The progress dialog is closed on every result, whether or not it succeeded.
                progress.finish();
                if (bmp != null) {
                    // A result 10 pixels or smaller in either dimension is dropped silently and
                    // the old preview stays; a 10×500 bitmap, for example, is neither shown nor
                    // reported.
                    if (bmp.getWidth() > 10 && bmp.getHeight() > 10) {
                        app.mapControl.pdfManager.preview = bmp;
                        imageView.setImage(app.mapControl.pdfManager.preview, -1.0F);
                    }
                } else {
                    // Only a null result counts as a failure and shows the failure dialog.
                    showCreateFailedDialog();
                }
            }
        };
        // Without a photo, renderPage draws the page alone; with one, renderPageWithBitmap
        // receives the picked bitmap.
        if (bitmap == null)
            app.mapControl.pdfManager.renderPage(selectedIndex, progress, callback);
        else
            app.mapControl.pdfManager.renderPageWithBitmap(selectedIndex, progress, bitmap, callback);
    }

}
