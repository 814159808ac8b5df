/*
 * Holds a text string paired with a boolean flag, set once at construction.
 */
package com.cyratix.superdem;

final class ConditionText {
    String text;
    boolean flag;

    ConditionText(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
}
