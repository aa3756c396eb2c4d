/*
 * Handler that runs callbacks and shows toasts on the thread whose Looper it was created with. It
 * holds its Context weakly, so queued messages are dropped once that Context is gone.
 */
package com.torvazo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torvazo.common.chooser.Callbacks;

import java.lang.ref.WeakReference;

public class ToastHandler extends Handler {

    private WeakReference<Context> contextRef;

    public ToastHandler(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Null actions are ignored, because handleMessage would otherwise call run on null.
     */
    public void postAction(Callbacks action) {
        if (action != null) {
            obtainMessage(1, action).sendToTarget();
        }
    }

    public void showLongToast(String message) {
        obtainMessage(3, message).sendToTarget();
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void handleMessage(Message msg) {

        Context context = contextRef.get();

        if (context == null) {
            return;
        }

        // Code 1 runs a Callbacks; codes 2 and 3 show short and long toasts; any other code does
        // nothing.
        switch (msg.what) {
            case 1: {
                Callbacks action = (Callbacks) msg.obj;
                action.run();
                break;
            }
            case 2:
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                break;
        }
    }

}
