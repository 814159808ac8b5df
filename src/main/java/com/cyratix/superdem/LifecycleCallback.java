/*
 * Declares the pair of callbacks, onStart and onStop, for start and stop events.
 */
package com.cyratix.superdem;

interface LifecycleCallback {
	void onStart();

	void onStop();
}
