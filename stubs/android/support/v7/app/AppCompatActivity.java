// Stand-in for the Android Support Library's AppCompatActivity: a plain platform Activity, so the
// platform action bar and theme handling stay in effect.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
