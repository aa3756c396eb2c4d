/*
 * Callback that receives an Android Message for handling.
 */
package com.torvazo.common.chooser;

import android.os.Message;

public interface MessageHandler {

    void handle(Message msg);
}
