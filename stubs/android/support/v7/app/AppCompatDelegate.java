// Stand-in for the Android Support Library's AppCompatDelegate: only the vector-resources switch,
// which does nothing because the platform (API 21+) inflates vector drawables itself.
package android.support.v7.app;

public abstract class AppCompatDelegate {
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
