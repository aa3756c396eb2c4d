// Stand-in for the Android Support Library's ViewCompat: sets the layout direction through the
// platform View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static final int LAYOUT_DIRECTION_LTR = View.LAYOUT_DIRECTION_LTR;

    protected ViewCompat() {
    }

    public static void setLayoutDirection(View view, int layoutDirection) {
        view.setLayoutDirection(layoutDirection);
    }
}
