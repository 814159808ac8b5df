package com.cyratix.superdem;

/**
 * Reports the selected action code to the listener.
 */
interface SelectionListener3{
	void onSelect(int action);
}
