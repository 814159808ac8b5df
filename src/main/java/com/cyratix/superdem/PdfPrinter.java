/*
 * Sends an existing PDF file to the system print dialog. printFile gets the PrintManager and hands
 * it a PdfDocumentAdapter for the file. The print framework then calls onLayout and onWrite on
 * that adapter. These report an unknown page count and copy the file's bytes unchanged into the
 * destination descriptor.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PDFファイルを印刷ダイアログで出力するヘルパークラス。
 * Android の PrintManager を使い、ファイルをそのまま印刷プロバイダへ渡す。
 */
public class PdfPrinter {
    private final File file;

    public PdfPrinter(File file) {
        this.file = file;
    }

    /**
     * このPDFを印刷する
     * @param context コンテキスト
     * @param jobName 印刷ジョブ名
     */
    public void printFile(Context context, String jobName) {
        PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = new PdfDocumentAdapter(file);
        // An attributes object built with nothing set adds no print preferences of its own.
        PrintAttributes attrs = new PrintAttributes.Builder().build();
        pm.print(jobName, adapter, attrs);
    }

    /**
     * ファイルを直接読み込んで印刷プロバイダへ渡すアダプター
     */
    private static class PdfDocumentAdapter extends PrintDocumentAdapter {
        private final File file;

        PdfDocumentAdapter(File file) {
            this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A cancel requested before layout is reported through onLayoutCancelled, and no
            // document info is produced.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("OutputPDF")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            // The second argument reports the layout as changed whenever the new attributes differ
            // from the old ones.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[1024];
                int size;
                // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
                // Reports all pages as written whatever ranges were requested, since the whole
                // file is copied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                // Any open, read or write error is reported with its message. Try-with-resources
                // closes both streams on either path.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
