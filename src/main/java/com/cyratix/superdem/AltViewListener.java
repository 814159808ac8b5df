/*
 * Declares a two-method callback that reports confirmation or cancellation to a listener.
 */
package com.cyratix.superdem;

interface AltViewListener {

	public void onConfirm();
	public void onCancel();
}
