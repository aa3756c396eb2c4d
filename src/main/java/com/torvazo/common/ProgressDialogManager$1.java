package com.torvazo.common;

import android.content.DialogInterface;

/**
 * An OnShowListener that runs its callbacks on show; callbacks must be assigned first or onShow
 * throws.
 */
class ProgressDialogManager$1 implements DialogInterface.OnShowListener {
    com.torvazo.common.chooser.Callbacks callbacks;

    ProgressDialogManager$1() {

    }

    @Override
    public void onShow(DialogInterface paramAnonymousDialogInterface) {
        this.callbacks.run();
    }
}
