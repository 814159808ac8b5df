package com.cyratix.superdem;

/**
 * Reports a status message together with a status code.
 */
public interface StatusListener {
	public void onStatus(String msg,int status);
}
