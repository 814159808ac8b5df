/*
 * Declares one callback that reports an ok flag with a file name.
 */
package com.cyratix.superdem;

public interface FeatureNameListener
{
	abstract public void onResult(boolean ok, String fileName);
}
