package com.torvazo.btaf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvazo.stub.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app as its launcher icon does, under Robolectric,
 * with the storage permission granted and a Bluetooth adapter present; prints the visible texts of
 * the screen it reaches and writes a PNG of it under target/. The config server stand-in serves
 * stubs/data/config-server.properties (the app's current version) and the app is pointed at it.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ConfigServer configServer = ConfigServer.start(new File("stubs/data/config-server.properties"));
        // Set before launching so the app reads the server's URL; the finally block clears it
        // whatever launch throws.
        System.setProperty("btaf.configServer", configServer.url());
        try {
            launch();
        } finally {
            System.clearProperty("btaf.configServer");
            // Stopped only after the property is cleared, so nothing reads a URL whose server is
            // gone.
            configServer.stop();
        }
    }

    private static void launch() throws Exception {
        Application app = PhoneSetup.phone();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Starts whatever activity the launcher intent names, so a change of launcher activity
        // needs no edit here.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().visible().get();
        // Lets the config server's answers (version check, interstitial switch) arrive first.
        for (int i = 0; i < 20; i++) {
            // 20 rounds of 50 ms give background replies about one second of real time; idling
            // after each round runs what they posted.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        show(main, "start-main");
        // Only the first activity the main screen started is shown; launches from that screen are
        // not followed.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Activity second = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().visible().get();
            ShadowLooper.idleMainLooper();
            show(second, "start-next");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(root);
        // An activity never laid out has width or height 0, which createBitmap rejects, hence the
        // 1-pixel minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders; target/ has to exist already.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so nothing off screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
