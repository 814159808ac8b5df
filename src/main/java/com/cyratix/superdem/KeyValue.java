package com.cyratix.superdem;

//
// Container class for a key and its value
//

final class KeyValue {
    String key;
    String value;
    
    
    /**
     * Both strings are stored exactly as given, with no checks for null or duplicates.
     */
    KeyValue(String k, String v) {
        key = k;
        value = v;
        }
    }
