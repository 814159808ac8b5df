/*
 * Holds one mutable int that code sharing the object can read and change.
 */
package com.cyratix.superdem;

final class IntWrapper
{
	int value;

	public IntWrapper(int v)
	{
		value = v;
	}
}
