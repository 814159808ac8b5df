package com.cyratix.superdem;

/**
 * PhotoEntry2 は、ファイル名とタイムスタンプの組を表す構造体です。
 */
final class PhotoEntry2 {
    /** ファイル名 */
    String name;

    /** ファイルのタイムスタンプ */
    long time;

    /***
     * コンストラクター
     * @param name ファイル名
     * @param time ファイルのタイムスタンプ
     */
    public PhotoEntry2(String name, long time) {
        // Values are stored as given; callers decide the time unit.
        this.name = name;
        this.time = time;
    }
}
