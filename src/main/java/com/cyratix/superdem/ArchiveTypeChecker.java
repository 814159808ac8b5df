/*
 * Classifies a ZIP archive given by a URI by copying it into a temp/check working directory
 * through FileNames and counting its entries by extension. detectArchiveType drives the work: it
 * copies the archive, opens it with ZipFile, and calls getExtension on each entry name to count
 * gpx, json, kmz, pal and pan files. The set of extensions found picks a code from 1 to 6. A copy
 * failure, a ZIP read error or a mix that fits no code gives 0.
 */
package com.cyratix.superdem;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveTypeChecker {

    /**
     * ZIPアーカイブの中身を調べて、種別を返す（0：該当なし）
     */
    static int detectArchiveType(Uri sourceUri) {
        // 作業ディレクトリを準備
        FileNames.deleteFilesEntry("temp", "check");
        // The old check directory is deleted and then made again, so each call starts from an
        // empty working directory.
        FileNames.ensureNestedFilesDir("temp", "check");
        FileNames.getFilesFile("temp", "check");

        // URIからファイルへコピー（一時ファイルとして保存）
        File copiedZip = FileNames.getNestedFilesFile("temp", "check", "temp.zip");
        if (copiedZip.exists()) copiedZip.delete();
        // A failed copy returns 0 at once, the same value as an unrecognised archive.
        if (!KmlLoader.copyUriToFile(sourceUri, copiedZip)) {
            return 0; // コピー失敗
        }

        // ZIPを開いて中身をチェック
        try {
            ZipFile zipFile = new ZipFile(copiedZip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            int gpxCount = 0;
            int jsonCount = 0;
            int kmzCount = 0;
            int palCount = 0;
            int panCount = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                System.out.println("File name: " + entry.getName());
                // Matching is exact and case-sensitive, so "A.GPX" falls to default and is not
                // counted. Names with no dot give "" and are skipped. jpg and jpeg entries are
                // allowed alongside any code.
                String ext = ArchiveTypeChecker.getExtension(entry.getName());
                switch (ext) {
                    case "":
                        break;
                    case "kmz":{
                        kmzCount++;
                        break;
                    }
                    case "gpx":{
                        gpxCount++;
                        break;
                    }
                    case "json":{
                        jsonCount++;
                        break;
                    }
                    case "pal":{
                        palCount++;
                        break;
                    }
                    case "jpg":
                    case "jpeg":{
                        break;
                    }
                    case "pan":{
                        panCount++;
                        break;
                    }
                    default:
                        break;
                }
            }
            zipFile.close();
            // 目的別に仕分け
            if( gpxCount > 0 && jsonCount == 0 && kmzCount == 0 && palCount == 0 && panCount==0){
                return 1;
            } // gpx
            if( gpxCount > 0 && jsonCount > 0 && kmzCount == 0 && palCount == 0 && panCount==0){
                return 2;
            } // gpx + json
            if( gpxCount == 0 && jsonCount == 0 && kmzCount > 0 && palCount == 0 && panCount==0){
                return 3;
            } // kmz
            if( gpxCount == 0 && jsonCount > 0 && kmzCount == 0 && palCount == 0 && panCount==0) {
                return 4;
            } // json
            if( gpxCount == 0 && jsonCount == 0 && kmzCount == 0 && palCount > 0 && panCount==0){
                return 5;
            } // pal
            if( gpxCount == 0 && jsonCount == 0 && kmzCount == 0 && palCount == 0 && panCount>0){
                return 6;
            } // pan

        } catch (IOException e) {
            // ZIPエラー
            e.printStackTrace();
        }
        FileNames.deleteFilesEntry("temp", "check");
        return 0; // 該当なし
    }

    /**
     * ファイル名から拡張子（.以降）だけを取り出す
     */
    public static String getExtension(String fileName) {
        // The last dot wins, so "a.tar.gz" gives "gz". A name ending in a dot gives "".
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1) {
            return "";
        }
        return fileName.substring(dotIndex + 1);
    }
}
