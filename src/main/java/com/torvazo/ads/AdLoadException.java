/*
 * Checked exception that AdHelper.loadAd throws, wrapping whatever the ad request threw.
 */
package com.torvazo.ads;

import java.io.IOException;

/**
 * @see com.torvazo.ads.AdHelper
 */
public class AdLoadException extends IOException {

    public AdLoadException() {
    }

    public AdLoadException(Throwable throwable) {
        super(throwable);
    }

}
