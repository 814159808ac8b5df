/*
 * Callback interface delivering one int argument through onValueChanged.
 */
package com.cyratix.superdem;

interface OnValueListener{
	public void onValueChanged(int value);
}
