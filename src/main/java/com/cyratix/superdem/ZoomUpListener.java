/*
 * Callback with a single no-argument notification method, onUpdated.
 */
package com.cyratix.superdem;

interface ZoomUpListener
{
	void onUpdated();
}
