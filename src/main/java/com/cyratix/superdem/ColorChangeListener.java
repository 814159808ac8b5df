package com.cyratix.superdem;

/**
 * Receives one color change as the previous and the new value.
 */
interface ColorChangeListener {
	void onChanged(int prevColor, int newColor);
}
