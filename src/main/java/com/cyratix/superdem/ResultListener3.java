package com.cyratix.superdem;

/**
 * Single completion callback that receives all five values together.
 */
public interface ResultListener3 {
    void onCompleted(boolean useJaMission,CustomLayer customMapInstance, int customMapIndex, MapStyle mapStyle, MapMenuDialog mapMenuDialog);
}
