package com.cyratix.superdem;

/**
 * Told by ProfileDialogFragment on OK, with the name entered and the dialog's completion type.
 */
public interface StatusListener {
	public void onNameEntered(String name,int completionType);
}
