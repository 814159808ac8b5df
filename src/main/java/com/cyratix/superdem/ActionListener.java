/*
 * Declares one callback, onAction, which takes no arguments and returns nothing.
 */
package com.cyratix.superdem;

interface ActionListener
{
	// ActionListenerコールバックメソッド
	abstract public void onAction();
}
