/*
 * Stores the application as a static instance, gives StorageFile its context, enables AppCompat
 * vector drawables from resources, and turns Logger off.
 */
package com.torvazo.btaf;

import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.torvazo.common.Logger;
import com.torvazo.common.StorageFile;

public class MyApp extends MultiDexApplication {
    private static MyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        StorageFile.setContext(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Logger.setEnabled(false);
    }
}
