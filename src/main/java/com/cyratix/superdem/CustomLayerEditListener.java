/*
 * Declares the callback that receives the result of editing a custom map layer.
 */
package com.cyratix.superdem;

public interface CustomLayerEditListener {
    void onCompleted(boolean useJaMission,CustomLayer customMapInstance, int customMapIndex, MapStyle mapStyle, MapMenuDialog mapMenuDialog);
}
