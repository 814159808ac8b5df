/*
 * Declares a callback interface whose single method, onFinished, takes no arguments and returns
 * nothing.
 */
package com.cyratix.superdem;

interface FinishListener {
	void onFinished();
}
