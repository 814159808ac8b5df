/*
 * Callback receiving a single integer action code.
 */
package com.cyratix.superdem;

interface TimeStepListener{
	void onSelect(int action);
}
