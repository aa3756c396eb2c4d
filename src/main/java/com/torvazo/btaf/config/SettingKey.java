package com.torvazo.btaf.config;

/**
 * The settings and the settings screen's actions; key is the code a setting is stored under.
 */
public enum SettingKey {
    /**
     * key is the stored code, so codes must stay unique and unchanged when constants are added or
     * reordered.
     */
    THEME(1),
    LANGUAGE(2),
    SHARE_APP(3),
    PURCHASE_NO_ADS(4),
    SOUND(5),
    NOTIFICATION_TONE(6),
    VIBRATION(7),
    CONFIRM_SHIPMENT(8),
    AUTOMATIC_FILE_REVIEW(9),
    CONFIRM_DOWNLOAD(10),
    AUTOMATIC_DEVICE_DISCOVERY(11),
    CONNECTION_STRICTLY(12),
    DELETE_INCOMPLETE_FILE(13),
    DEVICE_NAME(14),
    BLUETOOTH_SETTINGS(15),
    RESTORE(16),
    ABOUT(17),
    HELP(18);

    public final int key;

    SettingKey(int key) {
        this.key = key;
    }
}
