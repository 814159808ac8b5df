package com.cyratix.superdem;

/**
 * A single no-argument callback that carries no detail about the update.
 */
interface UpdateListener2
{
	void onUpdated();
}
