/*
 * Shared base for the app's screens: onCreate applies the stored theme, reads whether the no-ads
 * purchase is recorded and, unless a subclass cleared checkPurchases before calling
 * super.onCreate, starts a BillingController that uses this activity as its listener and payload
 * store. Banners are loaded into adContainer on start and after configuration changes while ads
 * are not removed. Interstitials follow a chain: loadInterstitialConfig checks a state string that
 * may enable and load an ad, and showInterstitial either shows the loaded ad or runs the pending
 * callback at once. When the ad closes, its close handler runs that callback. A validated no_ads
 * purchase clears the banner container and sets adsRemoved.
 */
package com.torvazo.btaf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torvazo.ads.AdHelper;
import com.torvazo.ads.LoggingAdListener;
import com.torvazo.billing.BillingController;
import com.torvazo.billing.util.Purchase;
import com.torvazo.btaf.config.AppStyle;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.ui.ChooserPrefs;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.RequestVerifier;
import com.torvazo.common.StorageFile;
import com.torvazo.common.UriUtils;
import com.torvazo.common.chooser.Callbacks;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BillingController.Listener {
    /**
     * Log tag passed to Logger for every error logged here.
     */
    private static final String className = BaseActivity.class.getName();

    protected TransferDatabase settings;
    protected ChooserPrefs prefs;
    /**
     * Subclasses assign this in their own onCreate before onStart runs; null means no banner is
     * loaded, and setAdsRemoved nulls it once ads are removed.
     */
    protected LinearLayout adContainer;
    protected BillingController billingClient;
    protected boolean interstitialEnabled;
    protected boolean adsRemoved;
    protected boolean darkTheme;
    protected boolean largeScreen;
    /**
     * Read inside onCreate, so a subclass must clear it before calling super.onCreate to skip
     * billing setup, as HelpActivity does.
     */
    protected boolean checkPurchases = true;
    private InterstitialAd interstitialAd;
    /**
     * Action waiting for an interstitial to close; runPendingAction runs it once and then clears
     * it.
     */
    private Callbacks onAdClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow file:// URIs to be shared without crashing on API 24+
        if (Build.VERSION.SDK_INT >= 24) {
            // An empty VmPolicy replaces whatever policy was set before, and the hidden StrictMode
            // method is invoked by name through reflection; any failure is ignored so startup goes
            // on.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            try {
                ReflectionUtils.invokeStaticMethodVarargs(StrictMode.class, "disableDeathOnFileUriExposure");
            } catch (Exception e) {
            }
        }

        settings = TransferDatabase.updateContext(this);
        prefs = ChooserPrefs.getInstance(this);
        // A missing theme setting reads as 0, which is passed to AppStyle.fromValue with
        // AppStyle.DEFAULT as the fallback; setTheme runs before any subclass calls
        // setContentView.
        int themeCode = settings.getConfig(SettingKey.THEME.key).getIntOrDefault(0);
        int appTheme = AppStyle.fromValue(themeCode, AppStyle.DEFAULT).themeRes;
        setTheme(appTheme);
        setTitle(null);

        adsRemoved = ChooserUtils.isNoAdsPurchased(this);
        largeScreen = AppUtils.isLargeScreen(this);

        // Must follow setTheme, because globalDark is resolved against the theme just applied;
        // false when the attribute is absent.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.globalDark});
        darkTheme = a.getBoolean(0, false);
        a.recycle();

        // Billing is set up only when the purchase can still change something; the key is
        // base64-decoded before being handed to the controller.
        if (checkPurchases && !adsRemoved) {
            String keyA = ChooserUtils.getPrimaryConstant();
            billingClient = new BillingController(this, AppUtils.base64Decode(keyA));
            try {
                billingClient.initialize(this);
            } catch (RuntimeException e) {
                Logger.error(className, "purchase startSetup failed", e);
                // Cleared so onDestroy does not try to dispose a controller that never started.
                billingClient = null;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in the activity goes through the context returned by
        // ChooserUtils.getLocalizedContext.
        super.attachBaseContext(ChooserUtils.getLocalizedContext(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshBanner();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(getResources().getConfiguration());
        // The banner is reloaded so it is rebuilt for the new configuration.
        refreshBanner();
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            try {
                // Errors while disposing are logged instead of interrupting destruction.
                billingClient.dispose();
            } catch (RuntimeException e) {
                Logger.error(className, "Service not registered", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public String loadPayload(String key) {
        // Returns null when nothing has been stored under the key.
        return prefs.getPreferences().getString(key, null);
    }

    @Override
    public void storePayload(String key, String value) {
        prefs.getPreferences().edit().putString(key, value).apply();
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        AppUtils.showToast(this, getString(R.string.thank_for_purchase));
        // A completed purchase is treated as validated with a positive result.
        onPurchaseValidated(purchase, true);
    }

    @Override
    public void onPurchaseValidated(Purchase purchase, boolean result) {
        // Only the no_ads SKU changes state: the result is persisted, then applied to the fields,
        // and ConfigActivity drops its purchase entry once ads are removed.
        if (purchase.getSku().equals("no_ads")) {
            ChooserUtils.setNoAdsPurchased(this, result);
            setAdsRemoved(result);
            if (adsRemoved && this instanceof ConfigActivity) {
                ((ConfigActivity) this).removeItems(SettingKey.PURCHASE_NO_ADS);
            }
        }
    }

    /**
     * No action on failure, so the ad state stays as loaded in onCreate.
     */
    @Override
    public void onSetupFailed() {
    }

    protected void setLongClickCopy(final View view, final String value) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows the value as a toast; returning true consumes the long press so no click
                // follows it.
                ViewUtils.showToast(v.getContext(), value);
                return true;
            }
        });
    }

    protected void setLongClickShare(final View view, final String value) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same as setLongClickCopy, but uses ViewUtils.showToastLower for the toast.
                ViewUtils.showToastLower(v.getContext(), value);
                return true;
            }
        });
    }

    /**
     * Returns null for a null intent, a single file when getData is set, otherwise one file per
     * EXTRA_STREAM entry; three streamed URIs give an array of three, and a missing list gives an
     * empty array.
     */
    protected StorageFile[] getUris(Intent data) {
        StorageFile[] uris;
        if (data == null) {
            uris = null;
        } else {
            Uri uri = data.getData();
            if (uri != null) {
                uris = new StorageFile[]{UriUtils.getFileFromUri(this, uri)};
            } else {
                ArrayList<Uri> streamUris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                List<StorageFile> files = new ArrayList<>();

                if (streamUris != null) {
                    for (Uri streamUri : streamUris) {
                        files.add(UriUtils.getFileFromUri(this, streamUri));
                    }
                }
                uris = files.toArray(new StorageFile[files.size()]);
            }
        }

        return uris;
    }

    protected void loadInterstitialConfig() {
        // Nothing is fetched once ads are removed.
        if (adsRemoved) {
            return;
        }

        RequestVerifier stateVerifier = new RequestVerifier(this, "interst-state",
                "int-state", new RequestVerifier.Checker() {
            @Override
            public boolean check(String newState) {
                // True only for a non-blank value that decodes; a blank or malformed value returns
                // false, and any decoded value other than "enabled" turns interstitials off.
                boolean ok = false;
                if (!AppUtils.isBlank(newState)) {
                    try {
                        String state = AppUtils.decodeBase64String(newState);
                        interstitialEnabled = "enabled".equals(state);
                        if (interstitialEnabled) {
                            loadInterstitial();
                        }
                        ok = true;
                    } catch (Exception e) {
                        Logger.error(className, "malformed interst response: " + newState, e);
                    }
                }
                return ok;
            }
        });
        stateVerifier.setMinLevel(2).verify();
    }

    protected void loadInterstitial() {
        // Since && binds tighter than ||, the null check only guards the loaded or loading test;
        // the method also returns early when ads are removed or interstitials are disabled.
        if (adsRemoved || !interstitialEnabled || interstitialAd != null
                && (interstitialAd.isLoaded() || interstitialAd.isLoading())) {
            return;
        }

        // A fresh ad object is built for each load; the listener below nulls it on close or
        // failure so a later call can build another.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ChooserUtils.getTertiaryConstant());

        interstitialAd.setAdListener(new LoggingAdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd = null;
                // Runs after the ad is dismissed, so the user's action continues.
                runPendingAction();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialAd = null;
            }
        });

        try {
            // Load errors are logged, and the ad object stays assigned until a listener callback
            // clears it.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            Logger.error(className, "loadAd on interstitial failed", e);
        }
    }

    protected void showInterstitial(Callbacks onAdClosed) {
        // The callback is stored first: if the ad is shown, the close handler runs it; otherwise
        // it runs right away below.
        this.onAdClosed = onAdClosed;

        if (!adsRemoved && interstitialEnabled) {
            if (interstitialAd == null || !interstitialAd.isLoaded()) {
                Logger.debug("TAG", "The interstitial wasn't loaded yet.");
            } else {
                interstitialAd.show();
                return;
            }
        }
        runPendingAction();
    }

    private void refreshBanner() {
        if (adContainer != null && !adsRemoved) {
            AdHelper.loadBanner(this, adContainer, ChooserUtils.getSecondaryConstant());
        }
    }

    private void setAdsRemoved(boolean removed) {
        // Turning removal on empties and drops the container, so refreshBanner never loads into it
        // again; turning it off does not bring the container back.
        if (removed && adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        adsRemoved = removed;
    }

    private void runPendingAction() {
        // Cleared after running, so a later close or call does not repeat the same action.
        if (onAdClosed != null) {
            onAdClosed.run();
            onAdClosed = null;
        }
    }
}
