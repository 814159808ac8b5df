/*
 * Callbacks for a menu: an item view touched, and refresh, back and close requests.
 */
package com.cyratix.superdem;

import android.view.View;

import java.util.EventListener;

public interface MenuListener extends EventListener {

    public void onItemTouched(View view);

    public void onRefresh();

    public void onBack();

    public void onClose();
}
