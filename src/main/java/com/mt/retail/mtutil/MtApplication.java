package com.mt.retail.mtutil;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the classes that have none of their own.
 */
public class MtApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate has run, so getContext must not be called before then.
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
