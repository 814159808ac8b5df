package com.cyratix.superdem;

/**
 * PhotoLink は、ファイル名とタイムスタンプの組を表す構造体です。
 */
final class PhotoLink {
    /** ファイル名 */
    String name;

    /** ファイルのタイムスタンプ */
    long time;

    /***
     * コンストラクター
     * @param name ファイル名
     * @param time ファイルのタイムスタンプ
     */
    public PhotoLink(String name, long time) {
        // Values are stored as given; callers decide the time unit.
        this.name = name;
        this.time = time;
    }
}
