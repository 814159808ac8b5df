package com.cyratix.superdem;

// 2つのStringをセットで扱うためのラッパー
/**
 * StringPair は、文字列のペアを表す構造体です。
 */
final class StringPair {
    /**
     * Both fields are mutable, and either may be null because nothing is checked.
     */
    /** 最初の文字列 */
    String first;
    /** 二番目の文字列 */
    String second;

    /***
     * コンストラクター
     * @param first 最初の文字列
     * @param second 二番目の文字列
     */
    public StringPair(String first, String second) {
        // Stores the references as given, with no copy or null check.
        this.first = first;
        this.second = second;
    }
}
