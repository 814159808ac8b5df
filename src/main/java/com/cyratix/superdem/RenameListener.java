package com.cyratix.superdem;

/**
 * Reports progress for a file at a zoom with a cached count.
 */
public interface RenameListener {
	public void onProgress(String filename,int zoom,int cached);
}
