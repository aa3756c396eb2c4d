/*
 * Lists setting commands, each with a numeric code and the setting keys it carries; fromCode maps
 * a code back to its constant, or to null when no constant matches.
 */
package com.torvazo.btaf.ui;

public enum SettingCommand {
    SET_VISIBILITY_TIMEOUT(1, "visibilityTimeoutKey");

    public int code;
    public String[] keys;

    private SettingCommand(int code, String... keys) {
        this.code = code;
        this.keys = keys;
    }

    public static SettingCommand fromCode(int code) {
        SettingCommand result = null;
        for (SettingCommand command: SettingCommand.values()) {
            if (command.code == code) {
                result = command;
                break;
            }
        }
        return result;
    }
}
