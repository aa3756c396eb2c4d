// Stand-in for the Android Support Library's ContextCompat: reads through the platform Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
