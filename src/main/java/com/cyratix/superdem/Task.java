/*
 * Declares a single no-argument callback, onDone, for implementers to supply.
 */
package com.cyratix.superdem;

interface Task
{
	public void onDone();
}
