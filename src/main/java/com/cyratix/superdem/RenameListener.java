package com.cyratix.superdem;

/**
 * Receives the name entered in a rename dialog, with the dialog's replaceIndex and completionType.
 */
public interface RenameListener {
	public void onRename(String name,int replaceIndex,int completionType);
}
