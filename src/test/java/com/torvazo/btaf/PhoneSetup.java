package com.torvazo.btaf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.ui.ChooserPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Puts the Robolectric device in the state a phone has before the app starts. */
final class PhoneSetup {

    /**
     * Static helpers only; no instances.
     */
    private PhoneSetup() {
    }

    /**
     * Storage mounted with free space (Robolectric has it unmounted and full), its permission granted
     * and a device id set, as on a phone; config requests stay on this machine.
     */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are block count, free blocks and available blocks: 100000 blocks with
        // 50000 free and available, so a free-space check on external storage passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone has a device id; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c3a9e7f2b4c60");
        // The config server is this machine's: the stand-in where a test starts one, else nothing.
        if (System.getProperty("btaf.configServer") == null) {
            // This is set only when the property is unset, so a test that set its own server
            // address first keeps it.
            System.setProperty("btaf.configServer", "http://127.0.0.1:1/");
        }
        return app;
    }

    /**
     * Drops the app's process-wide singletons (its database, chooser preferences and the given
     * others), as a new process of the app starts without them.
     */
    static void newProcess(Class<?>... others) {
        for (Class<?> type : new Class<?>[]{TransferDatabase.class, ChooserPrefs.class}) {
            // Each class must hold its singleton in a static field named "instance"; a class
            // without one makes this throw.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // The extra classes are cleared after the app's two, in the order given. With no
        // arguments, only those two are cleared.
        for (Class<?> type : others) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }
}
