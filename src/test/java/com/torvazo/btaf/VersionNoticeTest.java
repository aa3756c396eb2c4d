/*
 * Checks how the main screen reacts to the config server's answer for the version check and for
 * the interstitial switch. Each test loads one answer through MainActivityTest.phone and launches
 * the main screen with MainActivityTest.start. It then inspects the latest shadow dialog, the
 * new-version notice, the next started intent and the keys the check writes to the app's shared
 * preferences. The fetch runs in the background, so tests poll with waitFor for a visible effect
 * or a preference key before asserting.
 */
package com.torvazo.btaf;

import static com.torvazo.btaf.MainActivityTest.launcher;
import static com.torvazo.btaf.MainActivityTest.phone;
import static com.torvazo.btaf.MainActivityTest.start;
import static com.torvazo.btaf.MainActivityTest.started;
import static com.torvazo.btaf.MainActivityTest.tap;
import static com.torvazo.btaf.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.iodroidapps.btaf.R;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Base64;

/** The version notice and the interstitial switch, against the config server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionNoticeTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** What the server publishes for "get-version" (the app itself is version 1, "1.0"). */
    private static String version(int code, String name, int frequency, String pkg, String message) {
        // Values are joined in without escaping, so arguments must not contain a double quote or
        // backslash. An empty package name sends the store link to the app's own package, as the
        // first test's getPackageName check shows.
        return "{\"version-code\": " + code + ", \"version-name\": \"" + name + "\", \"notice-frequency\": "
                + frequency + ", \"package-name\": \"" + pkg + "\", \"user-message\": \"" + message + "\"}";
    }

    private static SharedPreferences prefs() {
        return AppUtils.getPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits for any dialog to appear, then requires a showing AppDialog with the update title. Any
     * other dialog fails the cast or the title check.
     */
    private static AppDialog updateDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Idling the main looper runs whatever the click posted before the caller asserts.
     */
    private static void press(AppDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertStorePage(MainActivity main, String pkg) {
        // getNextStartedActivity removes the intent it returns, so each call checks a separate
        // launch.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + pkg, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /** No update is offered: no dialog, no notice, and the main screen stays. */
    private static void assertNothingShows(MainActivity main) {
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, main.findViewById(R.id.textViewNewVersion).getVisibility());
        assertFalse(main.isFinishing());
    }

    /** Lets a request that is under way end (the fetch itself leaves no trace to wait for). */
    private static void settle() throws InterruptedException {
        // waitFor polls a condition, so waiting on the clock gives about half a second for the
        // fetch to finish.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @After
    public void tearDown() {
        // tearDown is an instance method, so a throwaway MainActivityTest is built to call it.
        new MainActivityTest().tearDown();
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseUpdateOpensTheStoreAndTheAppGoesOn() throws Exception {
        // Version 2 is newer than the app's 1. With a frequency of 1 and an empty package, the
        // dialog shows and its update button targets the app's own package.
        phone("get-version=" + version(2, "2.0", 1, "", "Faster transfers"));
        MainActivity main = start(launcher(), true);
        AppDialog dialog = updateDialog();
        assertEquals("Version: 2.0", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals("Faster transfers", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Showing the dialog stores its display time, so that time must fall within the last day.
        assertTrue(prefs().getLong("update-display-time", -1) > System.currentTimeMillis() - DAY);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertStorePage(main, main.getPackageName());
        // For this update the button closes the dialog and the screen keeps working, as the
        // download tap then shows.
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        tap(main.findViewById(R.id.mainItemDownload));
        assertEquals(DownloadActivity.class.getName(), started(main));
    }

    @Test
    public void requiredUpdateBlocksAndCancelClosesTheApp() throws Exception {
        // Here the frequency is 0 and a package name is given, and the update button leaves the
        // dialog open.
        phone("get-version=" + version(3, "3.0", 0, "com.example.newer", ""));
        MainActivity main = start(launcher(), true);
        AppDialog dialog = updateDialog();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertStorePage(main, "com.example.newer");
        assertTrue(dialog.isShowing());

        // AppUtils.exitApp ends the process with System.exit; here the exit is stopped and noted.
        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the rest of the test running under this
            // manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit from ending the JVM. The exception comes back out of
                // the click below.
                throw new SecurityException("exit stopped by the test");
            }
        });
        try {
            press(dialog, AlertDialog.BUTTON_NEGATIVE);
        } catch (SecurityException e) {
            // the exit that the test stopped
        } finally {
            // Restored in finally so later tests run without the exit block.
            System.setSecurityManager(before);
        }
        // Status 0 and a finishing activity show that cancel closed the app.
        assertEquals(0, exitStatus[0]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noticeShowsUpdateTextThatOpensTheStorePage() throws Exception {
        phone("get-version=" + version(2, "2.0", 3, "", ""));
        // The update dialog was shown a day ago; with a notice frequency of 3 days only the notice shows.
        prefs().edit().putLong("update-display-time", System.currentTimeMillis() - DAY).commit();
        MainActivity main = start(launcher(), true);
        TextView notice = main.findViewById(R.id.textViewNewVersion);
        // The notice becomes visible only after the background fetch, so it is polled.
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Update (2.0)", notice.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        tap(notice);
        assertStorePage(main, main.getPackageName());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Same code and name as the app, so nothing is offered. The appearance of ver-state marks
        // that the answer was stored and handled.
        phone("get-version=" + version(1, "1.0", 1, "", ""));
        MainActivity main = start(launcher(), true);
        waitFor(() -> prefs().contains("ver-state"));
        assertNothingShows(main);
    }

    @Test
    public void serverDownOrNonsenseShowsNothingAndAValidCachedAnswerIsKept() throws Exception {
        phone("get-version=<html>Service unavailable</html>");
        MainActivity nonsense = start(launcher(), true);
        // ver-state-lr is written even for an unreadable answer, so it marks the end of the
        // request. settle then gives remaining work time to finish before the checks.
        waitFor(() -> prefs().contains("ver-state-lr"));
        settle();
        assertNothingShows(nonsense);
        // A rejected answer is not cached.
        assertFalse(prefs().contains("ver-state"));

        // Server down, with an answer cached by a fetch two days ago: the failed fetch keeps it and
        // the update it names is offered.
        MainActivityTest.stopConfigServer();
        // The cached answer is stored as Base64 of the UTF-8 JSON.
        String cached = Base64.getEncoder().encodeToString(version(2, "2.0", 1, "", "").getBytes(StandardCharsets.UTF_8));
        // Both timestamps are two days old (now minus 172,800,000 ms).
        prefs().edit().putString("ver-state", cached).putLong("ver-state-lu", System.currentTimeMillis() - 2 * DAY)
                .putLong("ver-state-lr", System.currentTimeMillis() - 2 * DAY).commit();
        MainActivity down = start(launcher(), true);
        updateDialog();
        // The failed fetch moves ver-state-lr to now but leaves the cached answer untouched. That
        // cached version 2 still brings up the dialog.
        assertTrue(prefs().getLong("ver-state-lr", -1) > System.currentTimeMillis() - DAY);
        assertEquals(cached, prefs().getString("ver-state", null));
        assertFalse(down.isFinishing());
    }

    @Test
    public void interstitialEnabledIsRequestedAndTheTileActionRunsAtOnce() throws Exception {
        phone("interst-state=enabled");
        // The count is compared with its value before launch, so requests from earlier tests do
        // not matter.
        int before = InterstitialAd.requestCountForTest();
        MainActivity main = start(launcher(), true);
        waitFor(() -> InterstitialAd.requestCountForTest() == before + 1);
        // With the interstitial enabled, tapping the send tile still starts ShipmentActivity at
        // once.
        tap(main.findViewById(R.id.mainItemSend));
        assertEquals(ShipmentActivity.class.getName(), started(main));
    }

    @Test
    public void otherInterstitialStateRequestsNone() throws Exception {
        phone("interst-state=disabled");
        int before = InterstitialAd.requestCountForTest();
        MainActivity main = start(launcher(), true);
        // int-state appearing shows the answer was handled, so an unchanged count afterwards means
        // no request was made.
        waitFor(() -> prefs().contains("int-state"));
        tap(main.findViewById(R.id.mainItemSend));
        assertEquals(ShipmentActivity.class.getName(), started(main));
        assertEquals(before, InterstitialAd.requestCountForTest());
    }
}
