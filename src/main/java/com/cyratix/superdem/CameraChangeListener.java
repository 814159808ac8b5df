/*
 * Callback that receives the map camera's new position after it changes.
 */
package com.cyratix.superdem;

import com.google.android.gms.maps.model.CameraPosition;

interface CameraChangeListener {
	void onCameraChanged(CameraPosition position);
}
