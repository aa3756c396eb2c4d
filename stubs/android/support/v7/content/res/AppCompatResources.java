// Stand-in for the Android Support Library's AppCompatResources: loads through the platform
// Context (API 23+ resolves themed color state lists itself).
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
