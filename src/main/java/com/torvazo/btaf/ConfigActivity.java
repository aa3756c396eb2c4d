/*
 * Builds the app's settings screen as one list of menu entries read from stored configuration, and
 * handles taps on them. Toggle rows save their flipped state at once. Theme, language and restore
 * save only after a confirmation dialog, then restart the whole process so the new values load
 * fresh. The ringtone picker, the Bluetooth enable request and the purchase flow finish in
 * onActivityResult, matched by the request codes 1003, 1002 and 1001. The items list is shared
 * with the adapter: loadItems, findItem and removeItems all work on that one list and then notify
 * the adapter.
 */
package com.torvazo.btaf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvazo.btaf.adapter.ConfigAdapter;
import com.torvazo.btaf.config.AppStyle;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.MenuEntry;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.ui.InputDialogs;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.Logger;
import com.torvazo.common.UriUtils;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.chooser.Callbacks;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses settings, prefs, billingClient, adsRemoved and adContainer without declaring them here, so
 * they come from BaseActivity.
 */
public class ConfigActivity extends BaseActivity {

    /**
     * The full class name is used as the log tag, and only by the billing error log in
     * onActivityResult.
     */
    private static final String TAG = ConfigActivity.class.getName();

    /**
     * Each row is {code, display name}, and the dialog shows the rows in this order. The dialog
     * index is used directly as a row index, so the list and this array must stay parallel. Row 0
     * is the "device language" entry: its name is null because a localized string replaces it, and
     * its code is stored as null rather than "default".
     */
    private static final String[][] LANGUAGES = {
            {"default", null},
            {"id", "Bahasa Indonesia"},
            {"de", "Deutsch"},
            {"en", "English"},
            {"es", "Español"},
            {"fr", "Français"},
            {"it", "Italiano"},
            {"lt", "Lietuvių"},
            {"hu", "Magyar"},
            {"nl", "Nederlands"},
            {"fa", "Persian"},
            {"pl", "Polski"},
            {"pt", "Português"},
            {"ro", "Română"},
            {"sk", "Slovenčina"},
            {"sv", "Svenska"},
            {"vi", "Tiếng Việt"},
            {"tr", "Türkçe"},
            {"cs", "Čeština"},
            {"el", "Ελληνικά"},
            {"bg", "Български"},
            {"ru", "Русский"},
            {"uk", "Українська"},
            {"iw", "עברית"},
            {"ar", "العربية"},
            {"hi", "हिंदी"},
            {"ja", "日本語"},
            {"ko", "한국어"},
            {"zh_CN", "中文（简体）"},
            {"zh_TW", "中國（傳統）"}
    };

    /**
     * List View Container
     */
    private ListView listView;

    /**
     * List View Adapter
     */
    private ConfigAdapter adapter;

    /**
     * List of Menu Items
     */
    private List<MenuEntry> items = new ArrayList<>();


    /**
     * setContentView must come before the findViewById calls. The adapter is bound to the items
     * list before loadItems fills it, so the notify at the end of loadItems draws the rows.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_activity);

        //Ad container view
        adContainer = findViewById(R.id.adContainer);

        // View Members
        listView = findViewById(R.id.listView);

        // The adapter gets this same list object. loadItems, findItem and removeItems all work on
        // it in place rather than assigning a new list.
        adapter = new ConfigAdapter(this, items);
        listView.setAdapter(adapter);

        //Item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The tapped row comes from the adapter and is cast to MenuEntry. Any action without a
            // case below reaches the default branch and throws.
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {

                //Get item selected
                final MenuEntry item = (MenuEntry) parent.getItemAtPosition(position);

                // Disabled entries ignore taps completely, toggles included.
                if (item.isEnabled()) {

                    // Toggle entries keep their on/off state in "switchedOn". It is
                    // flipped before the switch, so each toggle case below stores the new value,
                    // not the old one.
                    if (item.isToggle()) {

                        item.setSwitchedOn(!item.isSwitchedOn());
                    }

                    //Execute action
                    switch (item.getAction()) {

                        case THEME: {

                            // This is the same lookup loadItems uses for the subtitle, so the
                            // chooser preselects the style the row shows. An unset value reads as
                            // 0, and a value with no matching style becomes AppStyle.DEFAULT.
                            final AppStyle appStyle = AppStyle.fromValue(settings
                                    .getConfig(SettingKey.THEME.key)
                                    .getIntOrDefault(0), AppStyle.DEFAULT);

                            InputDialogs.showStyleChooser(ConfigActivity.this, appStyle, new Callbacks.Consumer<AppStyle>() {

                                @Override
                                public void accept(final AppStyle selected) {

                                    // A null selection or the style already active leaves the
                                    // setting untouched and skips both the confirmation and the
                                    // restart.
                                    if (selected == null || selected == appStyle) {
                                        return;
                                    }

                                    showResetConfirmation(new Callbacks() {
                                        @Override
                                        public void run() {
                                            // The theme is written only inside the confirmation
                                            // callback and is applied by restarting the process.
                                            settings.saveConfig(new TypedValue2(SettingKey.THEME.key, selected.value));
                                            restartApp();
                                        }
                                    });
                                }
                            });
                            break;
                        }
                        case LANGUAGE: {

                            // Holds the labels in the same order as LANGUAGES, so the index the
                            // dialog returns points at the matching row.
                            final List<String> list = new ArrayList<>();
                            final String currentLanguage = getLanguageCode();

                            // If no row matches the current code, selectedIndex stays 0 and the
                            // device-language row is preselected. With nothing stored, the match
                            // is against the device's bare language (for example "en"). Codes such
                            // as "zh_CN" therefore match only when they were stored explicitly.
                            int selectedIndex = 0;

                            for (int i = 0; i < LANGUAGES.length; i++) {

                                // Row 0 shows the localized "device language" label in place of
                                // its null name.
                                list.add(i == 0 ? getString(R.string.device_language) : LANGUAGES[i][1]);

                                if (LANGUAGES[i][0].equalsIgnoreCase(currentLanguage)) {

                                    selectedIndex = i;
                                }
                            }

                            final AppDialog dialog = AppDialog.create(ConfigActivity.this, getString(R.string.language));
                            // The chosen index is mapped straight back to a LANGUAGES code.
                            // Nothing is saved here; saving waits for the confirmation callback.
                            DialogHelper.showSingleChoiceDialog(dialog, list, selectedIndex, true, new Callbacks.Predicate<Integer>() {
                                @Override
                                public boolean test(final Integer index) {

                                    final String code = LANGUAGES[index][0];

                                    showResetConfirmation(new Callbacks() {
                                        @Override
                                        public void run() {

                                            // Picking row 0 stores null. getLanguageCode then
                                            // falls back to the device locale, for example
                                            // returning "fr" on a French device.
                                            settings.saveConfig(new TypedValue2(SettingKey.LANGUAGE.key, code
                                                    .equals("default") ? null : code));
                                            restartApp();
                                        }
                                    });
                                    return true;
                                }
                            }, null);
                            break;
                        }
                        case SHARE_APP:

                            // The shared text is the app name, then the share message, then a
                            // newline and the web store address built from this package name.
                            AppUtils.shareApp(ConfigActivity.this, getString(R.string.share_subject),
                                    getString(R.string.app_name) + " " + getString(R.string.share_content)
                                            + "\n" + AppUtils.getWebPlayUrl(getPackageName()));
                            break;
                        case PURCHASE_NO_ADS:
                            // When billingClient is null the ternary gives null, which is not
                            // PURCHASE_ON, so the toast appears. Any other result except
                            // PURCHASE_ON also shows it. Request code 1001 comes back through
                            // onActivityResult.
                            if ((billingClient != null ? billingClient.launchPurchase("no_ads",
                                    1001) : null) != com.torvazo.billing.OperationResult.PURCHASE_ON) {
                                AppUtils.showToast(ConfigActivity.this, getString(R.string.operation_not_available));
                            }
                            break;
                        // The toggle cases all follow the same pattern: persist the
                        // already-flipped switchedOn state and redraw so the switch matches.
                        case SOUND:
                            //Update sound setting
                            settings.saveConfig(new TypedValue2(SettingKey.SOUND.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case NOTIFICATION_TONE: {
                            // A missing tone reads as null. A blank or missing value makes the
                            // picker preselect the system default notification sound.
                            String uri = settings.getConfig(SettingKey.NOTIFICATION_TONE.key).getTextOrDefault(null);
                            final Uri existingUri;

                            if (!AppUtils.isBlank(uri)) {

                                existingUri = UriUtils.parseUri(uri);

                            } else {

                                existingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }

                            // This is the standard system ringtone picker, limited to notification
                            // sounds. Its result arrives in onActivityResult under code 1003.
                            final Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
                            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

                            try {

                                // Throws ActivityNotFoundException when no installed app handles
                                // the picker action, and that becomes a failure toast.
                                startActivityForResult(pickerIntent, 1003);

                            } catch (ActivityNotFoundException e) {

                                AppUtils.showToast(ConfigActivity.this, getString(R.string.operation_failed));
                            }
                            break;
                        }
                        case VIBRATION:
                            //Update vibration setting
                            settings.saveConfig(new TypedValue2(SettingKey.VIBRATION.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case CONFIRM_SHIPMENT:
                            //Update confirm shipment setting
                            settings.saveConfig(new TypedValue2(SettingKey.CONFIRM_SHIPMENT.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case AUTOMATIC_FILE_REVIEW:
                            //Update automatic file review setting
                            settings.saveConfig(new TypedValue2(SettingKey.AUTOMATIC_FILE_REVIEW.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case CONFIRM_DOWNLOAD:
                            //Update confirm download setting
                            settings.saveConfig(new TypedValue2(SettingKey.CONFIRM_DOWNLOAD.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case AUTOMATIC_DEVICE_DISCOVERY:
                            //Update automatic device discovery setting
                            settings.saveConfig(new TypedValue2(SettingKey.AUTOMATIC_DEVICE_DISCOVERY.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case CONNECTION_STRICTLY:
                            //Update connection strictly setting
                            settings.saveConfig(new TypedValue2(SettingKey.CONNECTION_STRICTLY.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        case DELETE_INCOMPLETE_FILE:
                            //Update delete incomplete file setting
                            settings.saveConfig(new TypedValue2(SettingKey.DELETE_INCOMPLETE_FILE.key, item.isSwitchedOn()));
                            adapter.notifyDataSetChanged();
                            break;
                        // Renaming needs Bluetooth on. When it is off, an enable request is sent
                        // with code 1002, and onActivityResult resumes the rename only when the
                        // user accepts.
                        case DEVICE_NAME:

                            //Check if Bluetooth Adapter is enabled
                            if (!BluetoothHelper.isBluetoothOn()) {

                                BluetoothHelper.requestEnable(ConfigActivity.this, 1002);
                                break;
                            }

                            changeDeviceName();
                            break;
                        case BLUETOOTH_SETTINGS:
                            // Opens the system Bluetooth settings screen; nothing here reads or
                            // stores a result.
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            break;
                        case RESTORE:

                            // The sequence is clear, install the defaults, then re-store the
                            // no-ads purchase from adsRemoved. A purchase that removed ads
                            // survives the reset; everything else goes back to defaults.
                            showResetConfirmation(new Callbacks() {
                                @Override
                                public void run() {

                                    // The order matters. Clearing and inserting defaults first
                                    // means the no-ads flag set next is not wiped out. adsRemoved
                                    // is this activity's field, not a value read back from the
                                    // cleared config.
                                    settings.clearConfig();

                                    settings.insertDefaultSettings();

                                    ChooserUtils.setNoAdsPurchased(ConfigActivity.this, adsRemoved);

                                    // The separate prefs store and the chooser state are cleared
                                    // after the config is restored, and only then does the process
                                    // restart.
                                    prefs.clearAll();

                                    ChooserUtils.reset(ConfigActivity.this);
                                    restartApp();
                                }
                            });
                            break;
                        case ABOUT:
                            //About activity
                            final Intent intent = new Intent(ConfigActivity.this, AboutActivity.class);
                            startActivity(intent);
                            break;
                        case HELP:
                            //Help activity
                            final Intent helpIntent = new Intent(ConfigActivity.this, HelpActivity.class);
                            startActivity(helpIntent);
                            break;
                        default:
                            // Any SettingKey added in loadItems as a tappable row needs its own
                            // case here, or a tap on it crashes with this exception.
                            throw new IllegalArgumentException("Unk. config type: "
                                    + item.getAction());
                    }
                }
            }
        });

        //Load menu's items
        loadItems();
    }

    /**
     * Dispatches on the request code. 1001 goes to the billing client, 1002 resumes the device
     * rename, and 1003 stores the picked notification tone.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        if (requestCode == 1001) {

            if (billingClient != null) {

                // A RuntimeException from the billing client is logged and swallowed, so a failed
                // purchase result does not crash the settings screen.
                try {
                    billingClient.handleActivityResult(requestCode, resultCode, data);

                } catch (final RuntimeException e) {

                    Logger.error(TAG, "handleActivityResult failed", e);
                }
            }

        } else if (requestCode == 1002) {

            // A cancelled Bluetooth enable request drops the rename silently.
            if (resultCode == Activity.RESULT_OK) {

                changeDeviceName();
            }

        } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK && data != null) {

            // A null picked URI is stored as null, and the row then shows the by_default label,
            // the same fallback loadItems uses.
            final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            final String value;

            if (uri != null) {

                value = uri.toString();

            } else {

                value = null;
            }

            settings.saveConfig(new TypedValue2(SettingKey.NOTIFICATION_TONE.key, value));

            // Updates only the tone row's subtitle in place instead of rebuilding the list. The
            // null check covers the case where the row is missing from items.
            final MenuEntry item = findItem(SettingKey.NOTIFICATION_TONE);
            if (item != null) {
                item.setSubtitle(value == null ? getString(R.string.by_default) : value);
                adapter.notifyDataSetChanged();
            }

            // Shown for every accepted pick, even when the same tone was chosen again.
            AppUtils.showToast(this, getString(R.string.tone_modified_successfully));
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Returns the stored code, for example "zh_CN". When the stored value is blank or missing, it
     * returns the device's bare language from Locale, for example "de", with no country part.
     */
    private String getLanguageCode() {

        final String language = settings.getConfig(SettingKey.LANGUAGE.key).getTextOrDefault(null);

        return AppUtils.isBlank(language) ? Locale.getDefault().getLanguage() : language;
    }

    /**
     * Finds the row whose code matches, ignoring case, and returns its display name. Row 0 can
     * match only a literal stored "default", because saving that choice stores null. Example:
     * nothing stored on a device whose language is "zh" matches no row, since the table has only
     * "zh_CN" and "zh_TW", so the unknown label is returned.
     */
    private String getLanguageName() {

        String language = getLanguageCode();
        String languageName = null;

        for (int i = 0; i < LANGUAGES.length; i++) {

            if (LANGUAGES[i][0].equalsIgnoreCase(language)) {

                languageName = i == 0 ? getString(R.string.device_language) : LANGUAGES[i][1];
                break;
            }
        }

        // Any code missing from LANGUAGES falls back to the localized unknown label.
        return languageName == null ? getString(R.string.unknown) : languageName;
    }

    /**
     * Loading menu's items
     */
    private void loadItems() {

        //Clear list
        items.clear();

        //General category
        items.add(new MenuEntry(getString(R.string.general)));

        //Share app
        items.add(new MenuEntry(
                SettingKey.SHARE_APP,
                R.drawable.ic_share,
                getString(R.string.share_app),
                getString(R.string.share_app_description)));

        //App style option
        final AppStyle appStyle = AppStyle
                .fromValue(settings
                        .getConfig(SettingKey.THEME.key)
                        .getIntOrDefault(0), AppStyle.DEFAULT);

        // setIcon supplies a swatch drawn for the current style, so the row previews the active
        // theme.
        items.add(new MenuEntry(
                SettingKey.THEME,
                R.drawable.ic_theme,
                getString(R.string.app_style),
                appStyle.getName(this)).setIcon(ViewUtils.createThemeSwatch(this, appStyle)));

        //Language option
        final String languageName = getLanguageName();
        items.add(new MenuEntry(
                SettingKey.LANGUAGE,
                R.drawable.ic_language,
                getString(R.string.language),
                languageName));

        //Remove in app ads
        if (!adsRemoved) {

            // The purchase row is offered only while ads are still shown. After a purchase,
            // adsRemoved hides it the next time the list is built.
            items.add(new com.torvazo.btaf.items.MenuEntry(com.torvazo.btaf.config.SettingKey.PURCHASE_NO_ADS, R.drawable.ic_no_ads, getString(R.string.no_ads),
                    getString(R.string.no_ads_description))
                    .setIcon(ViewUtils.loadDrawableWithDefaultTint(this, R.drawable.ic_monetization_on)));
        }

        //Notifications category
        items.add(new MenuEntry(getString(R.string.notifications)));

        //Sound option
        final boolean sound = settings.getConfig(SettingKey.SOUND.key).getBoolOrDefault(false);
        // Setting setToggle(true) marks the entry as a toggle, and setSwitchedOn carries the stored
        // value. An unset value counts as off.
        items.add(new MenuEntry(
                SettingKey.SOUND,
                R.drawable.ic_music_note,
                getString(R.string.sound),
                getString(R.string.sound_description))
                .setToggle(true).setSwitchedOn(sound));

        // The subtitle is the raw stored URI string, the same form onActivityResult writes. When
        // nothing is stored, it is the by_default label.
        final String notificationTone = settings.getConfig(SettingKey.NOTIFICATION_TONE.key).getTextOrDefault(getString(R.string.by_default));
        items.add(new MenuEntry(
                SettingKey.NOTIFICATION_TONE,
                R.drawable.ic_notifications_active,
                getString(R.string.notification_tone),
                notificationTone));

        //Vibration option
        final boolean vibration = settings.getConfig(SettingKey.VIBRATION.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.VIBRATION,
                R.drawable.ic_vibration,
                getString(R.string.vibration),
                getString(R.string.vibration_description))
                .setToggle(true).setSwitchedOn(vibration));

        //Shipments category
        items.add(new MenuEntry(getString(R.string.shipments)));

        //Confirm shipments option
        final boolean confirmShipment = settings.getConfig(SettingKey.CONFIRM_SHIPMENT.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.CONFIRM_SHIPMENT,
                R.drawable.ic_send,
                getString(R.string.confirm_shipment),
                getString(R.string.confirm_shipment_description))
                .setToggle(true).setSwitchedOn(confirmShipment));

        //Automatic file review option
        final boolean automaticFileReview = settings.getConfig(SettingKey.AUTOMATIC_FILE_REVIEW.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.AUTOMATIC_FILE_REVIEW,
                R.drawable.ic_attach_file,
                getString(R.string.auto_file_review),
                getString(R.string.auto_file_review_description))
                .setToggle(true).setSwitchedOn(automaticFileReview));

        //Downloads category
        items.add(new MenuEntry(getString(R.string.downloads)));

        //Confirm downloads option
        final boolean confirmDownload = settings.getConfig(SettingKey.CONFIRM_DOWNLOAD.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.CONFIRM_DOWNLOAD,
                R.drawable.ic_download,
                getString(R.string.confirm_download),
                getString(R.string.confirm_download_description))
                .setToggle(true).setSwitchedOn(confirmDownload));

        //Automatic device search option
        final boolean automaticDeviceDiscovery = settings.getConfig(SettingKey.AUTOMATIC_DEVICE_DISCOVERY.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.AUTOMATIC_DEVICE_DISCOVERY,
                R.drawable.ic_search,
                getString(R.string.auto_device_discovery),
                getString(R.string.auto_device_discovery_description))
                .setToggle(true).setSwitchedOn(automaticDeviceDiscovery));

        //Connection strictly option
        final boolean connectionStrictly = settings.getConfig(SettingKey.CONNECTION_STRICTLY.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.CONNECTION_STRICTLY,
                R.drawable.ic_bluetooth_connected,
                getString(R.string.connection_strictly),
                getString(R.string.connection_strictly_description))
                .setToggle(true).setSwitchedOn(connectionStrictly));

        //Delete incomplete file option
        final boolean deleteIncomplete = settings.getConfig(SettingKey.DELETE_INCOMPLETE_FILE.key).getBoolOrDefault(false);
        items.add(new MenuEntry(
                SettingKey.DELETE_INCOMPLETE_FILE,
                R.drawable.ic_delete_forever,
                getString(R.string.delete_incomplete_file),
                getString(R.string.delete_incomplete_file_description))
                .setToggle(true).setSwitchedOn(deleteIncomplete));

        //Advanced category
        items.add(new MenuEntry(getString(R.string.advanced)));

        //Device name option
        items.add(new MenuEntry(
                SettingKey.DEVICE_NAME,
                R.drawable.ic_edit,
                getString(R.string.device_name),
                getString(R.string.device_name_description)));

        //Bluetooth settings
        items.add(new MenuEntry(
                SettingKey.BLUETOOTH_SETTINGS,
                R.drawable.ic_bluetooth_settings,
                getString(R.string.bluetooth_settings),
                getString(R.string.bluetooth_settings_description)));

        //Restore settings option
        items.add(new MenuEntry(
                SettingKey.RESTORE,
                R.drawable.ic_restore,
                getString(R.string.restore_settings),
                getString(R.string.restore_app_to_original_state)));

        //Information category
        items.add(new MenuEntry(getString(R.string.info)));

        //About app option
        items.add(new MenuEntry(
                SettingKey.ABOUT,
                R.drawable.ic_info,
                getString(R.string.about_app),
                getString(R.string.version)
                        + " " + AppUtils.getVersionName(this)));

        //Help option
        items.add(new MenuEntry(
                SettingKey.HELP,
                R.drawable.ic_help,
                getString(R.string.help),
                getString(R.string.help_description)));

        // A single notify after all the adds redraws the whole rebuilt list at once.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first entry whose action equals the key, or null when none matches. It scans a
     * copy of items.
     */
    private MenuEntry findItem(final SettingKey type) {

        final List<MenuEntry> list = new ArrayList<>(items);

        for (final MenuEntry item : list) {

            if (item.getAction() == type) {
                return item;
            }
        }

        return null;
    }

    /**
     * Iterating a copy lets items.remove run inside the loop without a
     * ConcurrentModificationException. Every entry with the given action is removed, not only the
     * first.
     */
    void removeItems(final SettingKey type) {

        final List<MenuEntry> list = new ArrayList<>(items);

        for (final MenuEntry item : list) {

            if (item.getAction() == type) {
                items.remove(item);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The current name is read once and serves as both the dialog's initial text and the value
     * compared on submit.
     */
    private void changeDeviceName() {

        final String currentName = BluetoothHelper.getDeviceName();

        InputDialogs.showInputDialog(this,
                getString(R.string.device_name),
                getString(R.string.other_users_will_recognize_this_name),
                currentName,
                false, new Callbacks.Predicate<String>() {
                    @Override
                    public boolean test(final String newName) {

                        // Submitting the unchanged name returns true without writing anything and
                        // without a toast.
                        if (!currentName.equals(newName)) {

                            // "<;>" is not allowed in device names
                            if (AppUtils.isBlank(newName) || newName.contains("<;>")) {

                                AppUtils.showToast(ConfigActivity.this,
                                        getString(R.string.invalid_name));
                                return false;
                            }

                            BluetoothHelper.setDeviceName(newName);
                            AppUtils.showToast(ConfigActivity.this,
                                    getString(R.string.device_name_modified_successfully));
                        }
                        return true;
                    }
                });
    }

    /**
     * Relaunches the app's launch activity as a new task, adding the extra "view-type" set to
     * "view-type-config". It then exits the process with status 0, so settings such as theme and
     * language load from storage in the new process. Callers call it last because nothing after
     * the exit runs.
     */
    private void restartApp() {

        final Intent restartIntent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        restartIntent.putExtra("view-type", "view-type-config");
        startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Shows a confirmation dialog whose message joins the reset warning and the continue question
     * with a newline. The callback runs only inside the dialog's check method, which then returns
     * true, so nothing is saved or restarted unless that action fires.
     */
    private void showResetConfirmation(final Callbacks callback) {

        final AppDialog dialog = AppDialog.createWithMessage(this, getString(R.string.confirmation),
                getString(R.string.this_operation_needs_reset_app) + "\n"
                        + getString(R.string.you_want_to_continue));

        DialogHelper.showActionDialog(dialog, new Callbacks.Condition() {
            @Override
            public boolean check() {

                callback.run();
                return true;
            }
        });
    }
}
