/*
 * Declares the event-listener callback that is invoked with no arguments when something changes.
 */
package com.cyratix.superdem;

import java.util.EventListener;

interface ChangeListener extends EventListener {
	void onChange();
}
