// Stand-in for the Android Support Library's TaskStackBuilder: wraps the platform
// android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder platform;

    private TaskStackBuilder(Context context) {
        platform = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        platform.addNextIntent(nextIntent);
        return this;
    }

    public TaskStackBuilder addNextIntentWithParentStack(Intent nextIntent) {
        platform.addNextIntentWithParentStack(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return platform.getPendingIntent(requestCode, flags);
    }
}
