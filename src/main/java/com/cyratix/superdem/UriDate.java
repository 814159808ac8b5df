/*
 * Pairs a Uri with a Date in one mutable holder.
 */
package com.cyratix.superdem;

import android.net.Uri;

import java.util.Date;

final class UriDate {
    Uri uri;
    Date date;

    public UriDate(Uri uri, Date date) {
        this.uri = uri;
        this.date = date;
    }
}
