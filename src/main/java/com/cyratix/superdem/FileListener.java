/*
 * Callback receiving a file name and a success flag.
 */
package com.cyratix.superdem;

interface FileListener{
	void onFileResult(String filename,boolean success);
}
