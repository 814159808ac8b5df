package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Callbacks from the waypoint editing dialog: a save with the edited name and style, a request for
 * photo access, or a photo taken while editing.
 */
public interface WaypointEditListener {
    /***
     * ウェイポイントの編集が（保存）された通知
     * @param waypoint Waypoint オブジェクト
     * @param name 名称
     * @param style スタイル
     */
    void onWaypointSaved(Waypoint waypoint, String name, int style);

    /***
     * 写真へのアクセス権限が必要になった通知
     */
    void onRequestPhotoPermission();

    /***
     * ウェイポイントの編集で写真が撮られた通知
     * @param dialog Waypoint編集ダイアログへの参照
     * @param bitmap 写真データのサムネイルイメージ
     * @param localCreationDate 撮影日時
     * @param style 表示スタイル
     * @param heading 撮影方位
     * @param direction スライド方向
     */
    void onPhotoAdded(WaypointPropertyDialog dialog, Bitmap bitmap, Date localCreationDate, int style, double heading, int direction);
}
