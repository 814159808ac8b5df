package com.cyratix.superdem;

/**
 * One property of a map feature: its key and a value of type 0 (stringValue), 1 (intValue) or
 * 2 (doubleValue).
 */
final class ListItem {
    String key;
    int type;
    String stringValue;
    int intValue;
    double doubleValue;

    public ListItem(String key, int type, String stringValue, int intValue, double doubleValue) {
        this.key = key;
        this.type = type;
        this.stringValue = stringValue;
        this.intValue = intValue;
        this.doubleValue = doubleValue;
    }
}
