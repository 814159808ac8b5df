/*
 * Declares a one-method callback that is handed a new boolean visibility value whenever it is
 * notified.
 */
package com.cyratix.superdem;

interface CompassToggleListener {

	public void onChanged(boolean newVisibility);

}
