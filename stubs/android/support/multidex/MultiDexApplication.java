// Stand-in for the Android Support Library's MultiDexApplication: on API 21+ the platform loads
// every dex file itself, so this is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
