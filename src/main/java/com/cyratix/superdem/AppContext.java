/*
 * Holds one application Context in a static instance. init must run before getInstance, which
 * throws a RuntimeException while no instance exists.
 */
package com.cyratix.superdem;

import android.content.Context;

public class AppContext {

	private static AppContext instance;
    private Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    public static AppContext getInstance() {
        if (instance == null)
            throw new RuntimeException("SuperDemContext should be initialized!");
        return instance;
    }

    static void init(Context appContext) {
        instance = new AppContext(appContext);
    }

    public Context getContext() {
        return context;
    }
}
