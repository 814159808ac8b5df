package com.cyratix.superdem;

/**
 * Tells the owner of PlayMenuBackView that the user tapped outside the play menu.
 */
interface SimpleCallback {
    void onConfirmed();
}
