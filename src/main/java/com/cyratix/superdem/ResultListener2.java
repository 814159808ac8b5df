package com.cyratix.superdem;

/**
 * Reports an outcome flag together with a file name.
 */
public interface ResultListener2
{
	abstract public void onResult(boolean ok, String fileName);
}
