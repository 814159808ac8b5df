// Stand-in for Google Maps' OnMapsSdkInitializedCallback (play-services-maps is not served here): told which renderer the map uses.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
