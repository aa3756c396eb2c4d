// Stand-in for the Android Support Library's NotificationCompat: Builder and BigTextStyle wrap the
// platform Notification.Builder and Notification.BigTextStyle (API 26+ channel constructor).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Forwards each setter to a platform Notification.Builder made with a channel id. Unlike the
 * support library, it offers no Builder(Context) constructor.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder platform;

        public Builder(Context context, String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            platform.setContentInfo(info);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            platform.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setPriority(int priority) {
            platform.setPriority(priority);
            return this;
        }

        public Builder setColor(int argb) {
            platform.setColor(argb);
            return this;
        }

        public Builder setLights(int argb, int onMs, int offMs) {
            platform.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            platform.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setChannelId(String channelId) {
            platform.setChannelId(channelId);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            platform.setVibrate(pattern);
            return this;
        }

        public Builder setSound(Uri sound) {
            platform.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        /**
         * Takes only BigTextStyle, whereas the support library's setStyle takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style) {
            platform.setStyle(style.platform);
            return this;
        }

        public Notification build() {
            return platform.build();
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle platform = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            platform.bigText(text);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence text) {
            platform.setSummaryText(text);
            return this;
        }
    }
}
