/*
 * Fetches a version description through a RequestVerifier and tells a VersionListener when a newer
 * version exists. The response is Base64-encoded JSON. handleResponse's result goes back to the
 * verifier as the check outcome; it is true for any handled response, even when no update exists.
 * Non-mandatory update prompts are rate limited by a timestamp stored in the requester's
 * preferences.
 */
package com.torvazo.common;

import android.content.ContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {

    private static final String TAG = VersionChecker.class.getName();

    private final ContextWrapper context;

    private final RequestVerifier versionLoader;

    private final VersionListener listener;

    public VersionChecker(ContextWrapper context, String packageName, VersionListener listener) {
        this.context = context;
        this.listener = listener;
        this.versionLoader = new RequestVerifier(context, "get-version",
                packageName, new RequestVerifier.Checker() {
            @Override
            public boolean check(String message) {
                return handleResponse(message);
            }
        });
    }

    public ConfigFetcher getVersionLoader() {
        return versionLoader.getRequester();
    }

    public void refresh() {
        versionLoader.verify();
    }

    /**
     * Returns false for a blank message, bad Base64, invalid JSON, a missing version-code or
     * version-name, or any other exception; missing optional fields fall back to defaults.
     */
    private boolean handleResponse(String message) {
        if (!AppUtils.isBlank(message)) {
            String decodedMessage;
            try {
                decodedMessage = AppUtils.decodeBase64String(message);
            } catch (Exception e) {
                Logger.error(TAG, "malformed version response: " + message, e);
                return false;
            }
            Logger.debug(TAG, "Checking version: " + decodedMessage);
            try {
                JSONObject jsonObject = new JSONObject(decodedMessage);
                int latestVersion = jsonObject.getInt("version-code");
                String latestVersionName = jsonObject.getString("version-name");
                int updateNotifyFrequency;
                try {
                    updateNotifyFrequency = jsonObject.getInt("notice-frequency");
                } catch (JSONException e) {
                    // A missing notice-frequency defaults to 1 day; zero or negative makes the
                    // update mandatory and skips the rate limit.
                    updateNotifyFrequency = 1;
                }
                String packageName;
                try {
                    packageName = jsonObject.getString("package-name");
                } catch (JSONException e) {
                    packageName = null;
                }

                String userMessage;
                try {
                    userMessage = jsonObject.getString("user-message");
                } catch (JSONException e) {
                    userMessage = null;
                }
                // When the latest version code is equal to or older than the installed one, no
                // callback runs.
                int currentVersion = AppUtils.getVersionCode(context);
                boolean mandatoryUpdate = updateNotifyFrequency <= 0;
                if (latestVersion > currentVersion) {
                    if (AppUtils.isBlank(packageName)) {
                        // A blank package-name falls back to this app's own package.
                        packageName = context.getPackageName();
                    }
                    if (updateNotifyFrequency > 0) {
                        // onNoticeAvailable fires on every check that finds a newer version.
                        // onUpdateAvailable fires only when no display time is stored or at least
                        // updateNotifyFrequency days have passed, and the new time is saved before
                        // that call. Example: with frequency 3, last shown 1 day ago, the method
                        // returns after the notice.
                        listener.onNoticeAvailable(latestVersionName, packageName);
                        long lastDisplayTime = getVersionLoader().getPrefs().getLong("update-display-time", -1);
                        if (lastDisplayTime != -1 && AppUtils.daysSince(lastDisplayTime) < updateNotifyFrequency) {
                            return true;
                        } else {
                            getVersionLoader().getPrefs().edit().putLong("update-display-time", System.currentTimeMillis()).apply();
                        }
                    }
                    listener.onUpdateAvailable(latestVersionName, mandatoryUpdate, packageName, userMessage);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "json parse error", e);
                return false;
            } catch (Exception e) {
                Logger.error(TAG, "unexpected error checking version response: " + decodedMessage, e);
                return false;
            }
            return true;
        }
        return false;
    }

    public interface VersionListener {

        void onUpdateAvailable(String newVersionName, boolean mandatoryUpdate, String packageName,
                               String userMessage);

        void onNoticeAvailable(String newVersionName, String packageName);

    }
}
