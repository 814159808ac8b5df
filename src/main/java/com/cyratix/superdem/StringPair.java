package com.cyratix.superdem;

// 2つのStringをセットで扱うためのラッパー
final class StringPair {
    /**
     * Both fields are mutable, and either may be null because nothing is checked.
     */
    String first;
    String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
