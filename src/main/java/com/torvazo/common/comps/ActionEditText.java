/*
 * Turns off the editor's "no enter action" flag so the keyboard keeps showing its action key.
 * Everything else is left to EditText.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {
    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The flag is cleared after super has filled outAttrs, because super is what sets it for
        // multi-line text. Clearing it earlier would be overwritten. The connection itself is
        // returned unchanged.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // keep the IME action button even when the text is multi-line
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
