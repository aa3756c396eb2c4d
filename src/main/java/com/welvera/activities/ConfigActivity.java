/*
 * Builds the settings screen and handles changes to it: a list of section headers and options,
 * filled from the stored settings. onCreate creates the empty options list and its adapter;
 * loadOptions then reads every stored setting once into settings and appends the general,
 * notification, advanced and about sections in that order, which is also the order on screen. A
 * toggle is changed through setBooleanValue, which writes to the database, copies the value into
 * the cached Setting and the list item, and refreshes the adapter. A string value is changed
 * through setStringValue, which updates only the database and the cached Setting.
 * ensureDefaultSettings uses the same two helpers to put each option back to its default.
 */
package com.welvera.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvera.adapters.OptionsAdapter;
import com.welvera.beans.ConfigItem;
import com.welvera.beans.Setting;
import com.welvera.util.AppUtils;
import com.welvera.util.ConfigOption;
import com.welvera.util.ConfigStore;
import com.welvera.util.ToastUtils;
import com.welvera.model.BluetoothHelper;
import com.iodroidapps.btaf.R;
import com.torvazo.ads.AdUtils;
import com.torvazo.dialog.DialogRegistry;
import com.torvazo.dialog.icons.DialogIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This activity shows configuration options.
 */
public class ConfigActivity extends BaseActivity {
	final ConfigStore store = new ConfigStore();
	private ListView optionsList;
	private List<ConfigItem> options;
	OptionsAdapter adapter;
	private List<Setting> settings;
	private LinearLayout adContainer;

	/**
	 * Busca un valor concreto de una configuración
	 */
	final Setting findSetting(ConfigOption option) {
		for (Setting setting : settings) {
			if (setting.getOption() == option.getCode()) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Actualiza un valor de cadena en una opción de configuración
	 */
	private void setStringValue(ConfigOption option, String value) {
		// Persists first, then updates the cached copy. The lookup result is dereferenced
		// directly, so the option must already have a stored setting.
		database.saveSetting(null, new Setting(option, value));
		findSetting(option).setValue(value);
	}

	/**
	 * Actualiza un valor lógico en una opción de cofiguración
	 */
	private void setBooleanValue(ConfigOption option, boolean value) {
		// Writes to the database, then keeps both in-memory copies in step with it: the cached
		// Setting and the ConfigItem the adapter draws. Both lookups are dereferenced directly, so
		// the option needs a stored setting and an item in the list. That holds for the toggles
		// added in addNotificationOptions and addAdvancedOptions.
		database.saveSetting(null, new Setting(option, value));
		findSetting(option).setEnabled(value);
		findItem(option).setEnabled(value);
		// Redraws the list so the switch shows the new value.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Obtiene un elemento de configuración a partir de su código
	 * 
	 * @param option Código de la opción de configuración a buscar
	 */
	private ConfigItem findItem(ConfigOption option) {
		// Header items are built without an option, so the null check skips them before equals is
		// called.
		for (ConfigItem item : options) {
			if (item.getOption() != null
					&& item.getOption().equals(option)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Carga las diferentes opciones de configuración en la lista
	 */
	private void loadOptions() {
		// Settings must be loaded before any section is added, because the notification and
		// advanced sections read each toggle's starting state from this list.
		settings = database.loadSettings(null);
		addGeneralOptions();
		addNotificationOptions();
		addAdvancedOptions();
		addAboutOptions();
		// One refresh runs after all four sections are appended, rather than one per item.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Añade todas las opciones de configuración del apartado "general" a la
	 * lista
	 */
	private void addGeneralOptions() {
		// The one-argument item holds only a title and no option; it opens the section, and
		// findItem passes over it.
		options.add(new ConfigItem(getString(R.string.general)));
		options.add(new ConfigItem(ConfigOption.SHARE_APP,
				getString(R.string.share_app),
				getString(R.string.share_app_description)));
		options.add(new ConfigItem(ConfigOption.SUGGESTION,
				getString(R.string.suggestion),
				getString(R.string.suggestion_description)));
		options.add(new ConfigItem(ConfigOption.SCREEN_DESIGN,
				getString(R.string.screen_design),
				getString(R.string.screen_design_description)));
		options.add(new ConfigItem(ConfigOption.UPDATE_APP_VERSION,
				getString(R.string.update_app_version),
				getString(R.string.update_app_version_description)));
		options.add(new ConfigItem(ConfigOption.LANGUAGE,
				getString(R.string.language),
				getString(R.string.language_description)));
		options.add(new ConfigItem(ConfigOption.DEVICE_NAME,
				getString(R.string.device_name),
				getString(R.string.device_name_description)));
		options.add(new ConfigItem(ConfigOption.BLUETOOTH_SETTINGS,
				getString(R.string.bluetooth_settings),
				getString(R.string.bluetooth_settings_description)));
	}

	/**
	 * Añade todas las opciones de configuración del apartado de "notificación"
	 * a la lista
	 */
	private void addNotificationOptions() {
		options.add(new ConfigItem(getString(R.string.notifications)));
		// Each toggle starts from its stored setting's enabled flag, so stored settings for SOUND
		// and VIBRATION are required here.
		Setting soundSetting = findSetting(ConfigOption.SOUND);
		Setting vibrationSetting = findSetting(ConfigOption.VIBRATION);
		options.add(new ConfigItem(ConfigOption.SOUND,
				getString(R.string.sound),
				getString(R.string.sound_description), soundSetting
						.isEnabled()));
		options.add(new ConfigItem(ConfigOption.VIBRATION,
				getString(R.string.vibration),
				getString(R.string.vibration_description), vibrationSetting
						.isEnabled()));
		// The tone entry has no on/off state; like the general options, it is built with the
		// three-argument form.
		options.add(new ConfigItem(ConfigOption.NOTIFICATION_TONE,
				getString(R.string.notification_tone),
				getString(R.string.notification_tone_description)));
	}

	/**
	 * Añade todas las opciones de configuración del apartado de "avanzado" a la
	 * lista
	 */
	private void addAdvancedOptions() {
		options.add(new ConfigItem(getString(R.string.advanced)));
		// Follows the same pattern as the notification section: the stored state of all five
		// toggles is read first, then the items are added in the listed order, with RESTORE last
		// as a plain entry.
		Setting confirmDownloadSetting = findSetting(ConfigOption.CONFIRM_DOWNLOAD);
		Setting confirmShippingSetting = findSetting(ConfigOption.CONFIRM_SHIPPING);
		Setting automaticDiscoverySetting = findSetting(ConfigOption.AUTOMATIC_DEVICE_DISCOVERY);
		Setting automaticReviewSetting = findSetting(ConfigOption.AUTOMATIC_FILE_REVIEW);
		Setting strictConnectionSetting = findSetting(ConfigOption.CONNECTION_STRICTLY);
		options.add(new ConfigItem(ConfigOption.CONFIRM_DOWNLOAD,
				getString(R.string.confirm_download),
				getString(R.string.confirm_download_description),
				confirmDownloadSetting.isEnabled()));
		options.add(new ConfigItem(ConfigOption.CONFIRM_SHIPPING,
				getString(R.string.confirm_shipping),
				getString(R.string.confirm_shipping_description),
				confirmShippingSetting.isEnabled()));
		options.add(new ConfigItem(ConfigOption.AUTOMATIC_DEVICE_DISCOVERY,
				getString(R.string.automatic_device_discovery),
				getString(R.string.automatic_device_discovery_description),
				automaticDiscoverySetting.isEnabled()));
		options.add(new ConfigItem(ConfigOption.AUTOMATIC_FILE_REVIEW,
				getString(R.string.automatic_file_review),
				getString(R.string.automatic_file_review_description),
				automaticReviewSetting.isEnabled()));
		options.add(new ConfigItem(ConfigOption.CONNECTION_STRICTLY,
				getString(R.string.connection_strictly),
				getString(R.string.connection_strictly_description),
				strictConnectionSetting.isEnabled()));
		options.add(new ConfigItem(ConfigOption.RESTORE,
				getString(R.string.restore_config),
				getString(R.string.restore_config_description)));
	}

	/**
	 * Añade todas las opciones de configuración del apartado de "Acerca de" a
	 * la lista
	 */
	private void addAboutOptions() {
		options.add(new ConfigItem(getString(R.string.about_us)));
		// The about entry's title includes the current version: the about label, a space, then the
		// value from AppUtils.getAppVersion.
		options.add(new ConfigItem(ConfigOption.ABOUT, getString(R.string.about)
				+ " " + AppUtils.getAppVersion(this),
				getString(R.string.about_description)));
		options.add(new ConfigItem(ConfigOption.HELP, getString(R.string.help),
				getString(R.string.help_description)));
	}

	/**
	 * Obtiene las direcciones de corre electronico desde la agenda del
	 * dispositivo
	 */
	final String[] getContactEmails() {
		// Queries the contacts provider's email rows, keeps only contacts in a visible group, and
		// sorts them by display name in locale-aware order. Column 0 of each row is the single
		// projected column. A null cursor leaves the list empty, so the method returns a
		// zero-length array. managedQuery hands the cursor's lifecycle to the activity.
		List<String> emailAddresses = new ArrayList<String>();
		Cursor cursor = managedQuery(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { "data1" },
				"in_visible_group='1'", null,
				"display_name COLLATE LOCALIZED ASC");
		while ((cursor != null) && (cursor.moveToNext())) {
			String email = cursor.getString(0);
			emailAddresses.add(email);
		}
		// Given an array of exactly the right size, toArray fills that same array and returns it.
		String[] emails = new String[emailAddresses.size()];
		emails = emailAddresses.toArray(emails);
		return emails;
	}

	/**
	 * Recupera la configuración inicial de la aplicación
	 */
	final void ensureDefaultSettings() {
		// Nombre por defecto
		if ((BluetoothHelper.getDeviceName() != null)
				&& !BluetoothHelper.getDeviceName().equals(Build.MODEL)) {
			// Each restore step writes only when the current value differs from its default; the
			// tone step also writes when both values are null. The Bluetooth name is reset only
			// when it is set and differs from Build.MODEL.
			BluetoothHelper.resetDeviceName();
		}
		// Activar sonido
		if (!findSetting(ConfigOption.SOUND).isEnabled()) {
			// setBooleanValue also refreshes the list, so the switches on screen follow each
			// restored value.
			setBooleanValue(ConfigOption.SOUND, true);
		}
		// Activar vibración
		if (!findSetting(ConfigOption.VIBRATION).isEnabled()) {
			setBooleanValue(ConfigOption.VIBRATION, true);
		}
		// Recuperar notificación por defecto
		String currentTone = findSetting(ConfigOption.NOTIFICATION_TONE)
				.getValue();
		// The default tone is the system's default notification sound URI as a string, or null
		// when the platform returns none.
		Uri defaultTone = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		String defaultToneValue = null;
		if (defaultTone != null) {
			defaultToneValue = defaultTone.toString();
		}
		// A null current tone always causes a write, even when the default is also null.
		if ((currentTone == null) || !currentTone.equals(defaultToneValue)) {
			setStringValue(ConfigOption.NOTIFICATION_TONE, defaultToneValue);
		}
		// Desactivar confirmación descarga
		if (findSetting(ConfigOption.CONFIRM_DOWNLOAD).isEnabled()) {
			setBooleanValue(ConfigOption.CONFIRM_DOWNLOAD, false);
		}
		// Desactivar confirmación envío
		if (findSetting(ConfigOption.CONFIRM_SHIPPING).isEnabled()) {
			setBooleanValue(ConfigOption.CONFIRM_SHIPPING, false);
		}
		// Activar descubrimiento de dispositivos automatico
		if (!findSetting(ConfigOption.AUTOMATIC_DEVICE_DISCOVERY).isEnabled()) {
			setBooleanValue(ConfigOption.AUTOMATIC_DEVICE_DISCOVERY, true);
		}
		// Activar revisión automática de ficheros
		if (!findSetting(ConfigOption.AUTOMATIC_FILE_REVIEW).isEnabled()) {
			setBooleanValue(ConfigOption.AUTOMATIC_FILE_REVIEW, true);
		}
		// Desactivar conexion estricta
		if (findSetting(ConfigOption.CONNECTION_STRICTLY).isEnabled()) {
			setBooleanValue(ConfigOption.CONNECTION_STRICTLY, false);
		}
		// Quitar idioma configurado y volver al del sistema
		if (findSetting(ConfigOption.LANGUAGE).getValue() != null) {
			// A stored language is cleared by storing null. The locale is then set from the
			// persist.sys.language system property and applied again through AppUtils.applyLocale.
			// If that property reads null, the stored value is still cleared, but the current
			// locale stays as it was.
			setStringValue(ConfigOption.LANGUAGE, null);
			String defaultLanguage = AppUtils
					.getSystemProperty("persist.sys.language");
			if (defaultLanguage != null) {
				Locale.setDefault(new Locale(defaultLanguage));
				AppUtils.applyLocale(this);
			}
		}
		// The success toast appears whether or not any value changed.
		ToastUtils.showToast(this,
				getString(R.string.correctly_restored_configuration));
	}

	/**
	 * Muestra la caja de diálogo para introducir el nuevo nombre del dispositivo
	 */
	final void showDeviceNameDialog() {
		// Opens a text-input dialog through DialogRegistry, prefilled with the current Bluetooth
		// name. The result goes to a DeviceNameListener built with this activity.
		DialogRegistry.showDialog(
				this,
				getString(R.string.device_name_description),
				getString(R.string.other_users_will_recognize_this_name),
				DialogIcon.fromResource(R.drawable.edit),
				BluetoothHelper.getDeviceName(),
				InputType.TYPE_CLASS_TEXT,
				null,
				null,
				new DeviceNameListener(this),
				null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 10 carries a ringtone picker result. The chosen URI is read from
			// EXTRA_RINGTONE_PICKED_URI and stored as the notification tone. A null URI, which the
			// picker returns for silence, leaves the setting unchanged.
			case 10:
				if (data != null) {
					Uri uri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						setStringValue(ConfigOption.NOTIFICATION_TONE,
								uri.toString());
						ToastUtils.showToast(this,
								getString(R.string.tone_modified_successfully));

					}
				}
				break;
			// Request 11 reopens the device-name dialog once that request comes back with
			// RESULT_OK.
			case 11:
				showDeviceNameDialog();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requests the banner again after a configuration change is delivered here.
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		optionsList = (ListView) findViewById(R.id.listViewOptions);
		adContainer = (LinearLayout) findViewById(R.id.linearLayoutAd);

		// The adapter wraps this same list object, so loadOptions can append to options and then
		// call notifyDataSetChanged to show the new items.
		options = new ArrayList<ConfigItem>();
		adapter = new OptionsAdapter(this, options);
		optionsList.setAdapter(adapter);
		// In single choice mode the list marks at most one item as checked.
		optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		optionsList
				.setOnItemClickListener(itemClickListener);
		// Carga todas las opciones de configuración en la lista
		loadOptions();
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}

	// Evento: Al pulsar sobre un elemento de la lista
	private final AdapterView.OnItemClickListener itemClickListener = new ConfigItemClickListener(this);
}
