/*
 * Declares a single no-argument callback, onRefresh, for implementers to run.
 */
package com.cyratix.superdem;

interface RefreshCallback
{
	void onRefresh();
}
