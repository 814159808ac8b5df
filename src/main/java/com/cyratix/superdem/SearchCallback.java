package com.cyratix.superdem;

/** 検索コールバック */
public interface SearchCallback
{
	/**
	 * Called when the track property dialog closes: whether it was confirmed, whether a photo is to
	 * be picked first, the edited settings, the track index and the name.
	 */
	void onTrackPropDialogClosed(boolean ok, boolean withPhoto, PdfSettings settings, int index, String name);
}
