/*
 * Opens ConfigActivity with an explicit intent under Robolectric and checks the values its rows
 * show and how its on/off settings toggle and are stored in TransferDatabase. It also covers the
 * choosers for style, language, tone and device name, the system screens some rows start, and
 * restore, sharing and the no-ads purchase. Rows are found by their textViewTitle among the
 * ListView's laid-out children and tapped through performItemClick, and the main looper is idled
 * after each action. Settings that need a restart end in confirmRestart, which installs a
 * SecurityManager that turns System.exit into a SecurityException, so the test can then read the
 * MainActivity restart intent. tearDown restores the default locale and clears IabHelper's map of
 * owned items.
 */
package com.torvazo.btaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.billing.util.IabHelper;
import com.torvazo.btaf.config.AppStyle;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.ui.ChooserPrefs;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.beans.TypedValue2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Locale;

/** The settings screen as MainActivity's Config tile opens it (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ConfigActivityTest {

    private Application app;
    private TransferDatabase db;
    private ActivityController<ConfigActivity> controller;
    private ConfigActivity activity;
    /**
     * Taken when the test instance is built, before any test changes the default locale, so that
     * tearDown can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        app = PhoneSetup.phone();
        // The app keeps its database and chooser preferences in process-wide singletons; each
        // test starts as a fresh install.
        PhoneSetup.newProcess();
        // Fetched after newProcess, so that it is the instance of this test's fresh install.
        db = TransferDatabase.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        // The map is static, so an owned item recorded by one test would otherwise carry into the
        // next.
        java.lang.reflect.Field owned = IabHelper.class.getDeclaredField("ownedForTest");
        owned.setAccessible(true);
        ((java.util.Map<?, ?>) owned.get(null)).clear();
    }

    private ConfigActivity open() {
        controller = Robolectric.buildActivity(ConfigActivity.class, new Intent(app, ConfigActivity.class));
        activity = controller.setup().visible().get();
        // Runs the posts queued during setup, so that the rows show their current values before
        // any assertion.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void reopen() {
        // Destroys the old screen fully, so the new one reads every value from storage again
        // instead of reusing the old one's state.
        controller.pause().stop().destroy();
        open();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The settings row (or section title) showing this title, as laid out on screen. */
    private View row(String title) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every laid-out child, section titles included, is expected to have a textViewTitle.
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textViewTitle);
            if (title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null when no laid-out row shows the title; tests use this to check that the no-ads row
        // is hidden.
        return null;
    }

    private String value(String title) {
        // Only valid for a row that exists and has a value text.
        return ((TextView) row(title).findViewById(R.id.textViewValue)).getText().toString();
    }

    private boolean switchOn(String title) {
        return ((CompoundButton) row(title).findViewById(R.id.switchCompat)).isChecked();
    }

    private static void tap(AdapterView<?> list, View child) {
        int pos = list.getPositionForView(child);
        // Passes the adapter's real item id, unlike the chooser tests, which pass the position.
        list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    private void tap(String title) {
        tap(list(), row(title));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that checks the view itself before its children, returning the first
     * match in child order or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the dialog list's entry showing this text. */
    private static void choose(AlertDialog d, String text) {
        // Takes the first list found in the dialog window; each entry's text is the first TextView
        // inside it.
        AbsListView list = find(d.getWindow().getDecorView(), AbsListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = find(list.getChildAt(i), TextView.class);
            if (text.equals(t.getText().toString())) {
                tap(list, list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static void press(AlertDialog d, int which) {
        // which is a dialog button constant such as BUTTON_POSITIVE.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the restart dialog; the app's exit is refused so the JVM goes on. */
    private boolean confirmRestart() {
        AlertDialog d = dialog();
        String message = ((TextView) d.findViewById(R.id.message)).getText().toString();
        // The dialog must be the restart dialog, whose message begins with the needs-reset text.
        assertTrue(message.startsWith(app.getString(R.string.this_operation_needs_reset_app)));
        SecurityManager old = System.getSecurityManager();
        // This manager allows every permission and refuses only exit, so the app's exit call
        // throws here instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // Returns false if the press finishes without the app calling exit.
            press(d, AlertDialog.BUTTON_POSITIVE);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // The previous manager comes back whether the press exits, returns normally or throws
            // something else.
            System.setSecurityManager(old);
        }
    }

    private void assertRestarted() {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("view-type-config", restart.getStringExtra("view-type"));
        // The restart must clear the task, reopen MainActivity and carry "view-type-config" under
        // "view-type".
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private boolean stored(SettingKey key) {
        // An unset key reads as false.
        return TransferDatabase.getInstance(app).getConfig(key.key).getBoolOrDefault(false);
    }

    @Test
    public void listShowsSectionsAndCurrentValues() {
        open();
        // All six section titles must be laid out at the same time, which the tall-screen
        // qualifier allows.
        for (int s : new int[]{R.string.general, R.string.notifications, R.string.shipments,
                R.string.downloads, R.string.advanced, R.string.info}) {
            assertNotNull(row(app.getString(s)));
        }
        // Fresh-install values: light style, English, the default tone, sound on and confirm
        // download off.
        assertEquals(app.getString(R.string.style_light), value(app.getString(R.string.app_style)));
        assertEquals("English", value(app.getString(R.string.language)));
        assertEquals(app.getString(R.string.by_default), value(app.getString(R.string.notification_tone)));
        assertNotNull(row(app.getString(R.string.device_name)));
        assertTrue(switchOn(app.getString(R.string.sound)));
        assertFalse(switchOn(app.getString(R.string.confirm_download)));
    }

    @Test
    public void eachOnOffSettingTogglesIsStoredAndShownAfterReopening() {
        // keys[i] and titles[i] name the same setting, so the two arrays must stay in the same
        // order.
        SettingKey[] keys = {SettingKey.SOUND, SettingKey.VIBRATION, SettingKey.CONFIRM_SHIPMENT,
                SettingKey.AUTOMATIC_FILE_REVIEW, SettingKey.CONFIRM_DOWNLOAD,
                SettingKey.AUTOMATIC_DEVICE_DISCOVERY, SettingKey.CONNECTION_STRICTLY,
                SettingKey.DELETE_INCOMPLETE_FILE};
        int[] titles = {R.string.sound, R.string.vibration, R.string.confirm_shipment,
                R.string.auto_file_review, R.string.confirm_download, R.string.auto_device_discovery,
                R.string.connection_strictly, R.string.delete_incomplete_file};
        boolean[] before = new boolean[keys.length];
        open();
        for (int i = 0; i < keys.length; i++) {
            String title = app.getString(titles[i]);
            // The starting state is read from the screen, so the test holds whatever the defaults
            // are.
            before[i] = switchOn(title);
            tap(title);
            assertEquals(title, !before[i], switchOn(title));
            // One tap flips both the switch and the stored boolean.
            assertEquals(title, !before[i], stored(keys[i]));
        }
        reopen();
        for (int i = 0; i < keys.length; i++) {
            // After reopening, each switch still shows the flipped value read back from storage.
            assertEquals(!before[i], switchOn(app.getString(titles[i])));
        }
    }

    @Test
    public void styleChooserConfirmsStoresAndRestartsIntoTheNewTheme() {
        open();
        assertFalse(activity.darkTheme);
        tap(app.getString(R.string.app_style));
        AlertDialog chooser = dialog();
        // The chooser offers one entry per AppStyle value.
        assertEquals(AppStyle.values().length, find(chooser.getWindow().getDecorView(), AbsListView.class).getCount());
        choose(chooser, app.getString(R.string.style_dark));
        assertTrue(confirmRestart());
        // The DARK value is stored even though exit was intercepted during the press.
        assertEquals(AppStyle.DARK.value, db.getConfig(SettingKey.THEME.key).getIntOrDefault(-1));
        assertRestarted();
        reopen();
        assertTrue(activity.darkTheme);
        assertEquals(app.getString(R.string.style_dark), value(app.getString(R.string.app_style)));
    }

    @Test
    public void languageChooserConfirmsStoresAndRestartsInThatLocale() {
        open();
        tap(app.getString(R.string.language));
        choose(dialog(), "Deutsch");
        assertTrue(confirmRestart());
        assertEquals("de", db.getConfig(SettingKey.LANGUAGE.key).getTextOrDefault(null));
        assertRestarted();
        // getLocalizedContext applies the stored language "de" to the context's resources.
        assertEquals("de", ChooserUtils.getLocalizedContext(app).getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
        reopen();
        // The reopened screen itself runs in the German locale; the default locale changed here is
        // restored in tearDown.
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", value(app.getString(R.string.language)));
    }

    @Test
    public void notificationToneStartsPickerAndStoresTheAnswer() {
        open();
        tap(app.getString(R.string.notification_tone));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ShadowLooper.idleMainLooper();
        // The tone is stored as its Uri string and shown as the row's value.
        assertEquals(tone.toString(), db.getConfig(SettingKey.NOTIFICATION_TONE.key).getTextOrDefault(null));
        assertEquals(tone.toString(), value(app.getString(R.string.notification_tone)));
        assertEquals(app.getString(R.string.tone_modified_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceNameIsShownCheckedAndSetOnTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is on and has a name before the screen opens, so the dialog pre-fills it.
        adapter.setName("Phone A");
        open();
        tap(app.getString(R.string.device_name));
        AlertDialog d = dialog();
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        assertEquals("Phone A", edit.getText().toString());
        // The empty name and one with "<;>" are both refused with the invalid-name toast; the
        // dialog stays open and the adapter keeps "Phone A".
        for (String bad : new String[]{"", "a<;>b"}) {
            edit.setText(bad);
            press(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            assertEquals("Phone A", adapter.getName());
        }
        edit.setText("Phone B");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Phone B", adapter.getName());
        assertEquals(app.getString(R.string.device_name_modified_successfully), ShadowToast.getTextOfLatestToast());
        // A valid name is set on the adapter, a toast confirms it and the dialog closes.
        assertFalse(d.isShowing());
    }

    @Test
    public void deviceNameWithBluetoothOffAsksToEnableItFirst() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        adapter.setName("Phone A");
        open();
        // Cleared after opening, so a null latest dialog proves that the tap showed no name dialog
        // while Bluetooth was off.
        ShadowDialog.reset();
        tap(app.getString(R.string.device_name));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(adapter).setEnabled(true);
        // Once the enable request returns RESULT_OK with Bluetooth now on, the name dialog opens
        // with the current name.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Phone A", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void bluetoothSettingsOpensTheSystemScreen() {
        open();
        tap(app.getString(R.string.bluetooth_settings));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void restoreBringsInstallDefaultsBackAndKeepsThePurchase() {
        ChooserUtils.setNoAdsPurchased(app, true);
        db.saveConfig(new TypedValue2(SettingKey.SOUND.key, false));
        db.saveConfig(new TypedValue2(SettingKey.CONFIRM_DOWNLOAD.key, true));
        db.saveConfig(new TypedValue2(SettingKey.THEME.key, AppStyle.DARK.value));
        // Seeds values that differ from a fresh install, plus a purchase and a chooser path, so
        // that restore has something to undo.
        db.saveConfig(new TypedValue2(SettingKey.NOTIFICATION_TONE.key, "content://tone/1"));
        ChooserPrefs.getInstance(app).setCurrentPath("/sdcard/x");
        ChooserPrefs.getInstance(app).commit();
        open();
        // With the purchase recorded, the no-ads row is not shown.
        assertNull(row(app.getString(R.string.no_ads)));
        tap(app.getString(R.string.restore_settings));
        assertTrue(confirmRestart());
        assertRestarted();
        assertTrue(stored(SettingKey.SOUND));
        assertFalse(stored(SettingKey.CONFIRM_DOWNLOAD));
        assertEquals(AppStyle.DEFAULT.value, db.getConfig(SettingKey.THEME.key).getIntOrDefault(-1));
        assertNull(db.getConfig(SettingKey.NOTIFICATION_TONE.key).getTextOrDefault(null));
        assertTrue(ChooserUtils.isNoAdsPurchased(app));
        // Restore brings back install defaults (sound on, confirm download off, DEFAULT theme, no
        // tone) and clears the chooser path, but keeps the purchase.
        assertNull(ChooserPrefs.getInstance(app).getCurrentPath());
    }

    @Test
    public void shareAppStartsAChooserWithTheStoreLink() {
        open();
        tap(app.getString(R.string.share_app));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the app name, a space, the share content, a newline, and the store link with
        // this package name.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.share_content)
                + "\nhttps://play.google.com/store/apps/details?id=" + app.getPackageName(), text);
        // No "%" may be left in the text, so no format marker was left unfilled.
        assertFalse(text.contains("%"));
    }

    @Test
    public void removeAdsStartsThePurchaseThatStaysUnpaid() {
        open();
        View item = row(app.getString(R.string.no_ads));
        assertNotNull(item);
        tap(list(), item);
        // The billing stand-in finishes the flow unpaid; a refused launch would toast instead.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.adsRemoved);
        assertFalse(ChooserUtils.isNoAdsPurchased(app));
        assertNotNull(row(app.getString(R.string.no_ads)));
        // After the unpaid flow, ads are still on, no purchase is recorded, the row stays and the
        // ad container still holds one view.
        assertEquals(1, activity.adContainer.getChildCount());
    }

    @Test
    public void anOwnedNoAdsPurchaseFoundByBillingRemovesTheItem() {
        // Recorded before opening, so the billing check that runs when the screen opens finds the
        // item already owned.
        IabHelper.recordOwnedItemForTest("no_ads");
        open();
        assertTrue(activity.adsRemoved);
        assertTrue(ChooserUtils.isNoAdsPurchased(app));
        assertNull(row(app.getString(R.string.no_ads)));
        // Only the no-ads row goes away; the other rows, such as language, remain.
        assertNotNull(row(app.getString(R.string.language)));
    }

    @Test
    public void aboutAndHelpRowsOpenTheirScreens() {
        open();
        tap(app.getString(R.string.about_app));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(app.getString(R.string.help));
        // Each row starts its own activity by explicit class.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
