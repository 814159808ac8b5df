package com.cyratix.superdem;

/**
 * Callback reporting a visibility toggle.
 */
interface ToggleListener2 {

	/**
	 * Receives the visibility after the change.
	 */
	public void onChanged(boolean newVisibility);

}
