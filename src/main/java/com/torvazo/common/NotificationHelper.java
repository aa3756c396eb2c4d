/*
 * Posts and updates a single notification under a fixed id through one shared
 * NotificationCompat.Builder. The constructor creates a silent high-importance channel on API 26
 * and later; on older versions it puts title, priority, colour and lights on the builder. Progress
 * and text methods change the builder and then call show(), which reposts. showBigText and cancel
 * set the builder to null, after which the builder-dependent calls do nothing. Methods that read
 * strings need setStrings first.
 */
package com.torvazo.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.torvazo.common.beans.NotificationBuilder;

public class NotificationHelper {

	private static final String TAG = NotificationHelper.class.getName();

	private final Context context;
	private final NotificationManager manager;
	private final int notificationId;

	private NotificationCompat.Builder builder;
	private String channelId;
	private NotificationChannel channel;
	private NotificationBuilder strings;

	public NotificationHelper(Context context, int notificationId) {
		this.context = context;
		this.notificationId = notificationId;
		// The channel id comes from the package name, so an app keeps reusing one channel; package
		// a.b gives a.b-notification-channel.
		channelId = context.getPackageName() + "-notification-channel";

		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context, channelId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create a notification channel
			CharSequence channelName = context
					.getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			channel = new NotificationChannel(channelId, channelName,
					importance);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			// A null sound and null attributes make the channel silent.
			channel.setSound(null, null);

			manager.createNotificationChannel(channel);
		} else {
			// Without channels, title, priority, color and lights go on the builder
			builder.setContentTitle(context.getString(R.string.app_name))
					.setPriority(Notification.PRIORITY_HIGH)
					.setColor(
							ContextCompat
									.getColor(context, R.color.transparent))
					.setLights(Color.RED, 500, 5000).setAutoCancel(true);

		}

		// Only the first post under this id alerts; later notify calls that update progress or
		// text replace it without alerting again.
		builder.setOnlyAlertOnce(true);
		// Set on both paths; platforms before API 26 ignore the channel id.
		builder.setChannelId(channelId);
	}

	public void showProgress(int iconResId, String title, String desc) {
		if (builder == null) {
			return;
		}
		// setProgress(0, 0, true) shows an indeterminate bar that has no maximum.
		final NotificationCompat.Builder bldr = builder.setSmallIcon(iconResId)
				.setContentTitle(title).setProgress(0, 0, true);
		// A null desc keeps whatever content text the builder already holds.
		if (desc != null) {
			bldr.setContentText(desc);
		}
		show();

	}

	public void showProgressWithText(String title) {
		showProgress(strings.getSyncIcon(), strings.getPreparingText(), title);
	}

	public void showText(int iconResId, String title, String desc) {
		if (builder == null) {
			return;
		}
		builder.setSmallIcon(iconResId).setContentTitle(title);

		// Unlike showProgress, desc is passed on even when null, and any progress bar set earlier
		// stays on the builder.
		setContentText(desc);
		show();
	}

	public void showTextWithDefaultIcon(String title) {
		showText(strings.getSyncIcon(), strings.getHint(), title);
	}

	public void show() {

		if (builder != null) {
			// Reusing notificationId makes each call replace the posted notification rather than
			// add a new one.
			manager.notify(notificationId, builder.build());
		}
	}

	public NotificationHelper setContentTitle(String title) {
		if (builder != null) {
			builder.setContentTitle(title);
		}
		return this;
	}

	public NotificationHelper setContentText(String title) {
		if (builder != null) {
			builder.setContentText(title);
		}
		return this;
	}

	public NotificationHelper setContentInfo(String title) {
		if (builder != null) {
			builder.setContentInfo(title);
		}
		return this;
	}

	public NotificationHelper setProgress(int progress) {
		if (builder != null) {
			// Progress is out of 100, and a negative value makes the bar indeterminate: -1 spins,
			// while 40 fills 40 of 100.
			builder.setProgress(100, progress, progress < 0);
		}
		return this;
	}

	public void showFullProgress(int progress, String title, String info) {
		setProgress(progress);
		setContentText(title);
		setContentInfo(info);
		show();

	}

	public void showProgressAndText(int progress, String title) {
		setProgress(progress);
		setContentText(title);
		show();
	}

	public void showBigText(int iconResId, String title, String bigText,
			String summaryText, String doneMsg) {
		if (builder != null) {
			final NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
			builder.setStyle(s);
			// The finished notification becomes dismissable, and setProgress(0, 0, false) removes
			// the bar.
			builder.setOngoing(false);
			builder.setSmallIcon(iconResId).setContentTitle(title)
					.setContentText(bigText).setContentInfo(doneMsg)
					.setProgress(0, 0, false);

			if (bigText != null) {
				s.bigText(bigText);
			}
			if (summaryText != null) {
				s.setSummaryText(summaryText);
			}
			show();
			// Dropping the builder after this final post turns later progress and text calls into
			// no-ops, so they cannot overwrite the result.
			builder = null;
		}
	}

	public void showResult(boolean success, String info, String bigText) {
		// Success picks the cancel icon and complete text, failure the warning icon and failed
		// text. With bigText, the expanded body is bigText and the hint becomes the summary;
		// without it, the body is the hint and no summary is set.
		final int smallIcon = success ? strings.getCancelIcon() : strings
				.getWarningIcon();
		final String title = success ? strings.getCompleteText() : strings
				.getFailedText();
		final String summary = strings.getHint();

		String msg;
		String summaryText;
		if (bigText != null) {
			msg = bigText;
			summaryText = summary;

		} else {
			msg = summary;
			summaryText = null;
		}
		showBigText(smallIcon, title, msg, summaryText, info);

	}

	public NotificationHelper useDefaultIcon() {
		setSmallIcon(strings.getSyncIcon());
		return this;
	}

	public NotificationHelper useErrorIcon() {
		setSmallIcon(strings.getWarningIcon());
		return this;
	}

	public NotificationHelper setSmallIcon(int icon) {
		if (builder != null) {
			builder.setSmallIcon(icon);

		}
		return this;
	}

	public void cancel() {
		manager.cancel(notificationId);
		// With the builder gone, later show calls cannot repost the cancelled notification.
		builder = null;
	}

	public NotificationCompat.Builder getBuilder() {
		return builder;
	}

	public void setStrings(NotificationBuilder strings) {
		this.strings = strings;
	}

}
