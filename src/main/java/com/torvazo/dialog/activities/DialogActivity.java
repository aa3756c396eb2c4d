/*
 * Shows a DialogView, taken from DialogRegistry by the "dialog-id" intent extra, as this
 * activity's entire content, and finishes at once when no dialog is found. The back key and onStop
 * ask the dialog's cancelable and retain-on-stop flags whether it should dismiss itself.
 */
package com.torvazo.dialog.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.torvazo.dialog.DialogView;
import com.torvazo.dialog.DialogRegistry;

public class DialogActivity extends Activity {

    private DialogView dialog;

    @Override
    public void onBackPressed() {
    	// A non-cancelable dialog swallows the back key, so the activity stays open.
    	if (dialog.isCancelable()) {
        	dialog.dismiss();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dialogId;

        // -1 is both the default for a missing extra and the value meaning no dialog, so the
        // registry is not queried in that case.
        dialogId = getIntent().getIntExtra("dialog-id", -1);

        if (dialogId != -1) {
            dialog = DialogRegistry.getDialog(dialogId);
        }

        if (dialog != null) {

        	// En caso de tener un padre, primero quitaremos al cuadro de diálogo de él.
            ViewParent viewParent = dialog.getParent();
            // A view can have only one parent, and setContentView would throw if the dialog were
            // still attached elsewhere; this clears every child of the old parent, not just the
            // dialog.
            if (viewParent != null) {
                ((ViewGroup)viewParent).removeAllViews();
            }

            dialog.setDialogActivity(this);

            ViewGroup.LayoutParams layoutParams = dialog.getLayoutParams();

            // Añadimos el cuadro de diálogo a la actividad.
            setContentView(dialog, layoutParams);

        } else {
        	// With nothing to show, the activity closes without displaying content.
        	finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!dialog.isRetainedOnStop()) {
            dialog.dismiss();
        }
    }

}
