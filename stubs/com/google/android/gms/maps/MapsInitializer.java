// Stand-in for Google Maps' MapsInitializer (play-services-maps is not served here): there is one (non-drawing)
// renderer, reported as the one asked for.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    /** Returns 0 (success); the callback hears the renderer on the main thread. */
    public static int initialize(Context context, Renderer preferredRenderer, final OnMapsSdkInitializedCallback callback) {
        final Renderer renderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return 0;
    }
}
