/*
 * Drives a two-section progress dialog by turning every public update into a Handler message, so
 * callers on any thread only enqueue work and the handler changes views on its own thread. The
 * constructor queues INIT_DIALOG, which inflates the layout and creates the AppDialog; every later
 * message is handled after it in queue order. SHOW_PREPARE shows an indeterminate layout and
 * SHOW_COMPONENT a detailed one with primary and secondary texts and bars. The handler mirrors
 * each text and progress value into the outer fields so RECREATE_DIALOG can rebuild the views.
 * Once the dialog reports closed, every message except INIT_DIALOG is dropped.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.AppDialog.BackPressListener;
import com.torvazo.common.AppDialog.CloseListener;
import com.torvazo.common.AppDialog.NextDialogFactory;
import com.torvazo.common.beans.DialogOption;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.MessageHandler;
import com.torvazo.common.comps.TextProgressBar;

import java.util.UUID;

public class ProgressDialogManager {

	private static final String TAG = ProgressDialogManager.class.getName();

	private final Context context;
	private final DialogHandler handler;
	/**
	 * Set on the caller's thread by showWithIcon (true) and showWithDetails (false);
	 * RECREATE_DIALOG reads it to decide which layout is visible.
	 */
	private boolean indeterminate;
	/**
	 * While false, secondary text and progress messages are discarded and the secondary layout is
	 * GONE.
	 */
	private boolean secondaryVisible;
	/**
	 * Set through configure; when true, determinate bars are labelled with their value and a
	 * percent sign.
	 */
	private boolean showPercent;
	/**
	 * cancel marks this result done before it queues the dialog cancel, so setState must have been
	 * called before cancel.
	 */
	private OperationResult state;
	private NotificationBuilder strings;

	private int primaryMax;
	private int secondaryMax;
	private int primaryProgress;
	private int secondaryProgress;
	/**
	 * These six strings keep the last values the handler applied, and the RECREATE_DIALOG branch
	 * copies them back into freshly inflated views.
	 */
	private String primaryText;
	private String primarySmallLeftText;
	private String primarySmallRightText;
	private String secondaryText;
	private String secondarySmallLeftText;
	private String secondarySmallRightText;
	private String componentTitle;

	private String uuid; // unique id for this object, used by equals and hashCode

	/**
	 * Given every message the handler processes, after the handler's own view work and on the same
	 * thread.
	 */
	private MessageHandler messageListener;
	/**
	 * Null until INIT_DIALOG runs, and replaced by a new instance on each INIT or RECREATE, so the
	 * is* queries return false before the first init.
	 */
	private AppDialog dialog;
	private int counter;
	private int current;

	public ProgressDialogManager(Context context, boolean secondaryVisible) {
		this.context = context;
		this.secondaryVisible = secondaryVisible;
		// A Handler made with no Looper argument binds to the constructing thread's Looper, so the
		// manager must be built on a thread that has one, and all view work runs on that thread.
		handler = new DialogHandler();
		// Queued first so that the dialog and views exist before any message sent later is
		// handled.
		handler.obtainMessage(DialogHandler.INIT_DIALOG).sendToTarget();
		uuid = UUID.randomUUID().toString();
	}

	public void showWithIcon(Drawable drawable, String msg) {
		// The flag changes at once on the caller's thread, although the layout switch happens only
		// when the message is handled.
		indeterminate = true;
		handler.obtainMessage(DialogHandler.SHOW_PREPARE,
				new Object[] { drawable, msg }).sendToTarget();
	}

	public void showDefault() {
		// Reads from strings, so setStrings must run first; the same holds for showWithDefaults.
		showWithIcon(strings.getIconDrawable(), strings.getPreparingText());
	}

	public void setSecondaryVisible(boolean secondaryVisible) {
		// The field changes only when the handler runs, so secondary messages already queued ahead
		// of this one are still judged by the old value.
		handler.obtainMessage(DialogHandler.SET_SECONDARY_VISIBLE,
				secondaryVisible).sendToTarget();
	}

	public void showWithDetails(Drawable drawable, String title, String desc,
			String msg) {
		indeterminate = false;
		handler.obtainMessage(DialogHandler.SHOW_COMPONENT,
				new Object[] { drawable, title, desc, msg }).sendToTarget();
	}

	public void showWithDefaults() {
		showWithDetails(strings.getIconDrawable(), strings.getTitle(),
				strings.getMessage(), strings.getDetail());
	}

	public void setPrimaryMessage(String message) {
		handler.obtainMessage(DialogHandler.SET_PRIMARY_MESSAGE, message)
				.sendToTarget();
	}

	public void setMessage(String message) {
		handler.obtainMessage(DialogHandler.SET_MESSAGE, message).sendToTarget();
	}

	public void setTitle(String title) {
		handler.obtainMessage(DialogHandler.SET_TITLE, title).sendToTarget();
	}

	public void setPrimarySmallLeftText(String primarySmallText) {
		handler.obtainMessage(DialogHandler.SET_PRIMARY_SMALL_LEFT_TEXT,
				primarySmallText).sendToTarget();
	}

	public void setPrimarySmallRightText(String rightText) {
		handler.obtainMessage(DialogHandler.SET_PRIMARY_SMALL_RIGHT_TEXT,
				rightText).sendToTarget();
	}

	public void setSecondaryText(String text) {
		handler.obtainMessage(DialogHandler.SET_SECONDARY_TEXT, text)
				.sendToTarget();
	}

	public void setSecondarySmallLeftText(String text) {
		handler.obtainMessage(DialogHandler.SET_SECONDARY_SMALL_LEFT_TEXT, text)
				.sendToTarget();
	}

	public void setSecondarySmallRightText(String text) {
		handler.obtainMessage(DialogHandler.SET_SECONDARY_SMALL_RIGHT_TEXT,
				text).sendToTarget();
	}

	/**
	 * A value of -1 or lower makes the bar indeterminate; see updateProgressBar.
	 */
	public void setPrimaryProgress(int progress) {
		handler.obtainMessage(DialogHandler.SET_PRIMARY_PROGRESS, progress)
				.sendToTarget();
	}

	public void setSecondaryProgress(int progress) {
		handler.obtainMessage(DialogHandler.SET_SECONDARY_PROGRESS, progress)
				.sendToTarget();
	}

	public void setPositiveButton(DialogOption opt) {
		handler.obtainMessage(DialogHandler.SET_POSITIVE_BTN, opt)
				.sendToTarget();
	}

	public void setNegativeButton(DialogOption opt) {
		handler.obtainMessage(DialogHandler.SET_NEGATIVE_BTN, opt)
				.sendToTarget();
	}

	public void setCancelable(boolean cancelable) {
		handler.obtainMessage(DialogHandler.SET_CANCELABLE, cancelable)
				.sendToTarget();
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		handler.obtainMessage(DialogHandler.SET_SHOW_LISTENER, listener)
				.sendToTarget();
	}

	/**
	 * Runs the callbacks on show; callbacks must not be null or onShow throws.
	 */
	public void setOnShowAction(final Callbacks callbacks) {
		setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				callbacks.run();
			}
		});
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		handler.obtainMessage(DialogHandler.SET_CANCEL_LISTENER, listener)
				.sendToTarget();
	}

	public void setOnCancelAction(final Callbacks callbacks) {
		// A null callbacks clears the cancel listener instead of wrapping it.
		setOnCancelListener(callbacks == null ? null : new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				callbacks.run();
			}
		});
	}

	public void setOnCloseListener(CloseListener listener) {
		handler.obtainMessage(DialogHandler.SET_CLOSE_LISTENER, listener)
				.sendToTarget();
	}

	/**
	 * Runs the callbacks when the dialog closes; null clears the close listener.
	 */
	public void setOnCloseAction(final Callbacks callbacks) {
		setOnCloseListener(callbacks == null ? null : new CloseListener() {

			@Override
			public void onClose(DialogInterface arg) {
				callbacks.run();

			}
		});

	}

	public void setOnBackPressedListener(BackPressListener listener) {
		handler.obtainMessage(DialogHandler.SET_BACK_PRESSED_LISTENER, listener)
				.sendToTarget();
	}

	public void setOnHideAction(final Callbacks callbacks) {
		setOnBackPressedListener(callbacks == null ? null : new BackPressListener() {

			@Override
			public void onBackPressed(DialogInterface d) {
				callbacks.run();
			}
		});
	}

	public void setComponent(String componentTitle,
			NextDialogFactory nextDialogFactory) {
		handler.obtainMessage(DialogHandler.SET_COMPONENT_VIEW,
				new Object[] { componentTitle, nextDialogFactory })
				.sendToTarget();
	}

	public void setCancelButton(final Callbacks callbacks) {
		// The Cancel button goes through this manager's cancel(), which marks the state done and
		// cancels the dialog; the callbacks then run from the cancel listener. A null callbacks
		// passes null for both the button and the listener.
		setNegativeButton(callbacks == null ? null : new DialogOption(context
				.getString(com.torvazo.common.R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				}));
		setOnCancelAction(callbacks);
	}

	public void setHideButton(final Callbacks callbacks, boolean setOnHideAction) {
		// The Hide button runs the callbacks directly; when setOnHideAction is true, a back press
		// runs the same callbacks.
		setPositiveButton(callbacks == null ? null : new DialogOption(context
				.getString(com.torvazo.common.R.string.hide),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callbacks.run();
					}
				}));

		if (setOnHideAction) {
			setOnHideAction(callbacks);
		}
	}

	public void hide() {
		handler.obtainMessage(DialogHandler.HIDE_DIALOG).sendToTarget();
	}

	public void show() {
		handler.obtainMessage(DialogHandler.SHOW_DIALOG).sendToTarget();
	}

	public void cancel() {
		state.setDone(true);
		handler.obtainMessage(DialogHandler.CANCEL_DIALOG).sendToTarget();
	}

	public void dismiss() {
		handler.obtainMessage(DialogHandler.DISMISS_DIALOG).sendToTarget();
	}

	/**
	 * These three report, in this order, whether the dialog's activity is alive (so the dialog can
	 * be shown), whether the dialog is visible on screen, and whether it is closed; each is false
	 * while no dialog exists.
	 */
	public boolean isShowing() {
		return dialog != null && AppUtils.isActivityAlive(dialog.getContext());

	}

	public boolean isVisibleOnScreen() {
		return dialog != null && dialog.isVisibleOnScreen();

	}

	public boolean isClosed() {
		return dialog != null && dialog.isClosed();

	}

	public int getSecondaryProgress() {
		return secondaryProgress;
	}

	/**
	 * Owns the inflated views and applies every queued update. handleMessage is synchronized on
	 * the handler, and the view fields are reassigned each time INIT or RECREATE inflates the
	 * layout.
	 */
	private final class DialogHandler extends Handler {

		private static final int INIT_DIALOG = 0;
		private static final int RECREATE_DIALOG = 1;
		private static final int SHOW_PREPARE = 2;
		private static final int SET_SECONDARY_VISIBLE = 3;
		private static final int SHOW_COMPONENT = 4;
		private static final int SET_PRIMARY_MESSAGE = 5;
		private static final int SET_MESSAGE = 6;
		private static final int SET_TITLE = 7;
		private static final int SET_PRIMARY_SMALL_LEFT_TEXT = 8;
		private static final int SET_PRIMARY_SMALL_RIGHT_TEXT = 9;
		private static final int SET_SECONDARY_TEXT = 10;
		private static final int SET_SECONDARY_SMALL_LEFT_TEXT = 11;
		private static final int SET_SECONDARY_SMALL_RIGHT_TEXT = 12;
		private static final int SET_PRIMARY_PROGRESS = 13;
		private static final int SET_SECONDARY_PROGRESS = 14;
		private static final int SET_POSITIVE_BTN = 15;
		private static final int SET_NEGATIVE_BTN = 16;
		private static final int SET_NEUTRAL_BTN = 17;
		private static final int SET_CANCELABLE = 18;
		private static final int SET_SHOW_LISTENER = 19;
		private static final int SET_CANCEL_LISTENER = 20;
		private static final int SET_CLOSE_LISTENER = 21;
		private static final int SET_BACK_PRESSED_LISTENER = 22;
		private static final int SET_COMPONENT_VIEW = 23;
		private static final int HIDE_DIALOG = 24;
		private static final int SHOW_DIALOG = 25;
		private static final int CANCEL_DIALOG = 26;
		private static final int DISMISS_DIALOG = 27;

		private LinearLayout prepareLayout;
		private LinearLayout componentLayout;
		private LinearLayout secondaryLayout;

		private TextView primaryText;
		private TextView primarySmallLeftText;
		private TextView primarySmallRightText;
		private TextView secondaryText;
		private TextView secondarySmallLeftText;
		private TextView secondarySmallRightText;

		private TextProgressBar primaryProgressBar;
		private TextProgressBar secondaryProgressBar;

		@Override
		public synchronized void handleMessage(Message msg) {

			// once isClosed() reports true, only the init message is handled
			if (msg.what == INIT_DIALOG || !isClosed()) {
				// Because this returns before the switch, the message listener is not told about
				// dropped secondary messages either.
				if ((!secondaryVisible)
						&& (msg.what == SET_SECONDARY_TEXT
								|| msg.what == SET_SECONDARY_SMALL_LEFT_TEXT
								|| msg.what == SET_SECONDARY_SMALL_RIGHT_TEXT || msg.what == SET_SECONDARY_PROGRESS)) {
					// secondary updates are ignored while the secondary area is hidden
					return;

				}
				switch (msg.what) {

				case INIT_DIALOG:
				case RECREATE_DIALOG:
					final View v = LayoutInflater.from(context).inflate(
							R.layout.progress_dialog, null);

					prepareLayout = (LinearLayout) v
							.findViewById(R.id.linearLayoutPrepare);
					componentLayout = (LinearLayout) v
							.findViewById(R.id.linearLayoutComponent);
					secondaryLayout = (LinearLayout) v
							.findViewById(R.id.linearLayoutSecondary);

					primaryText = (TextView) v
							.findViewById(R.id.textViewPrimary);
					primarySmallLeftText = (TextView) v
							.findViewById(R.id.textViewPrimarySmallLeft);
					primarySmallRightText = (TextView) v
							.findViewById(R.id.textViewPrimarySmallRight);
					secondaryText = (TextView) v
							.findViewById(R.id.textViewSecondary);
					secondarySmallLeftText = (TextView) v
							.findViewById(R.id.textViewSecondarySmallLeft);
					secondarySmallRightText = (TextView) v
							.findViewById(R.id.textViewSecondarySmallRight);

					primaryProgressBar = (TextProgressBar) v
							.findViewById(R.id.progressBarPrimary);
					secondaryProgressBar = (TextProgressBar) v
							.findViewById(R.id.progressBarSecondary);

					if (!secondaryVisible) {
						secondaryLayout.setVisibility(View.GONE);
					}

					// The previous dialog is kept so RECREATE can copy its settings; on INIT it is
					// null and unused.
					final AppDialog orgDialog = dialog;
					dialog = AppDialog.create(context, null);
					dialog.setView(v);

					if (msg.what == RECREATE_DIALOG) {
						// New views start blank, so the texts and progress values mirrored in the
						// outer fields are written back, followed by the layout choice.
						dialog.copyFrom(orgDialog);

						// The ProgressDialogManager.this prefix picks the outer String field over
						// this handler's TextView of the same name.
						primaryText.setText(ProgressDialogManager.this.primaryText);
						primarySmallLeftText.setText(ProgressDialogManager.this.primarySmallLeftText);
						primarySmallRightText.setText(ProgressDialogManager.this.primarySmallRightText);
						secondaryText.setText(ProgressDialogManager.this.secondaryText);
						secondarySmallLeftText.setText(ProgressDialogManager.this.secondarySmallLeftText);
						secondarySmallRightText.setText(ProgressDialogManager.this.secondarySmallRightText);
						updateProgressBar(primaryProgressBar, primaryProgress);
						updateProgressBar(secondaryProgressBar,
								secondaryProgress);

						prepareLayout.setVisibility(indeterminate ? View.VISIBLE
								: View.GONE);
						componentLayout
								.setVisibility(indeterminate ? View.GONE
										: View.VISIBLE);
					}
					break;
				case SHOW_PREPARE:
					final Object[] o = (Object[]) msg.obj;
					final Drawable drawable = (Drawable) o[0];
					final String prepareTitle = (String) o[1];
					prepareLayout.setVisibility(View.VISIBLE);
					componentLayout.setVisibility(View.GONE);
					// Only the views are cleared; the mirrored outer fields keep their old values,
					// so a later RECREATE restores texts set before this show.
					resetViews();

					dialog.setIcon(drawable);
					dialog.setTitle(prepareTitle);
					dialog.setDescription((CharSequence) null);
					dialog.setMessage(null);
					// Showing only when hidden means repeated show messages just replace the icon,
					// title, description and message of the open dialog.
					if (!dialog.isShowing()) {
						dialog.show();
					}
					break;
				case SET_SECONDARY_VISIBLE:
					// Runs on the handler thread; from here on, secondary messages are filtered
					// against the new value.
					secondaryVisible = (Boolean) msg.obj;
					secondaryLayout
							.setVisibility(secondaryVisible ? View.VISIBLE
									: View.GONE);

					break;
				case SHOW_COMPONENT:
					final Object[] componentArgs = (Object[]) msg.obj;
					final Drawable componentIcon = (Drawable) componentArgs[0];
					final String title = (String) componentArgs[1];
					final String desc = (String) componentArgs[2];
					final String componentMessage = (String) componentArgs[3];

					prepareLayout.setVisibility(View.GONE);
					componentLayout.setVisibility(View.VISIBLE);
					resetViews();

					dialog.setIcon(componentIcon);
					dialog.setTitle(title);
					dialog.setDescription(desc);
					dialog.setMessage(componentMessage);
					if (!dialog.isShowing()) {
						dialog.show();
					}

					break;
				case SET_PRIMARY_MESSAGE:
					final String primaryMessage = (String) msg.obj;
					dialog.setDescription(primaryMessage);
					break;

				case SET_MESSAGE:
					final String message = (String) msg.obj;
					dialog.setMessage(message);
					break;

				case SET_TITLE:
					// SET_TITLE fills the primary text view rather than the dialog title, which
					// only the two show messages set.
					ProgressDialogManager.this.primaryText = (String) msg.obj;
					primaryText.setText(ProgressDialogManager.this.primaryText);
					break;
				case SET_PRIMARY_SMALL_LEFT_TEXT:
					ProgressDialogManager.this.primarySmallLeftText = (String) msg.obj;
					primarySmallLeftText.setText(ProgressDialogManager.this.primarySmallLeftText);
					break;
				case SET_PRIMARY_SMALL_RIGHT_TEXT:
					ProgressDialogManager.this.primarySmallRightText = (String) msg.obj;
					primarySmallRightText.setText(ProgressDialogManager.this.primarySmallRightText);
					break;

				case SET_SECONDARY_TEXT:
					ProgressDialogManager.this.secondaryText = (String) msg.obj;
					secondaryText.setText(ProgressDialogManager.this.secondaryText);
					break;
				case SET_SECONDARY_SMALL_LEFT_TEXT:
					ProgressDialogManager.this.secondarySmallLeftText = (String) msg.obj;
					secondarySmallLeftText.setText(ProgressDialogManager.this.secondarySmallLeftText);
					break;
				case SET_SECONDARY_SMALL_RIGHT_TEXT:
					ProgressDialogManager.this.secondarySmallRightText = (String) msg.obj;
					secondarySmallRightText.setText(ProgressDialogManager.this.secondarySmallRightText);
					break;

				case SET_PRIMARY_PROGRESS:
					// Stored before drawing so that RECREATE can restore the value.
					primaryProgress = (Integer) msg.obj;
					updateProgressBar(primaryProgressBar, primaryProgress);
					break;
				case SET_SECONDARY_PROGRESS:
					secondaryProgress = (Integer) msg.obj;
					updateProgressBar(secondaryProgressBar, secondaryProgress);
					break;

				case SET_POSITIVE_BTN:
					final DialogOption positiveOption = (DialogOption) msg.obj;
					dialog.setButtonSpec(DialogInterface.BUTTON_POSITIVE, positiveOption);
					break;

				case SET_NEGATIVE_BTN:
					final DialogOption negativeOption = (DialogOption) msg.obj;
					dialog.setButtonSpec(DialogInterface.BUTTON_NEGATIVE, negativeOption);
					break;
				case SET_NEUTRAL_BTN:
					final DialogOption neutralOption = (DialogOption) msg.obj;
					dialog.setButtonSpec(DialogInterface.BUTTON_NEUTRAL, neutralOption);
					break;

				case SET_CANCELABLE:
					final boolean cancelable = (Boolean) msg.obj;
					dialog.setCancelable(cancelable);
					break;
				case SET_SHOW_LISTENER:
					final DialogInterface.OnShowListener showListener = (DialogInterface.OnShowListener) msg.obj;
					dialog.setOnShowListener(showListener);
					break;
				case SET_CANCEL_LISTENER:
					final DialogInterface.OnCancelListener cancelListener = (DialogInterface.OnCancelListener) msg.obj;
					dialog.setOnCancelListener(cancelListener);
					break;
				case SET_CLOSE_LISTENER:
					final CloseListener closeListener = (CloseListener) msg.obj;
					dialog.setOnCloseListener(closeListener);
					break;
				case SET_BACK_PRESSED_LISTENER:
					final BackPressListener backPressListener = (BackPressListener) msg.obj;
					dialog.setOnBackPressedListener(backPressListener);
					break;

				case SET_COMPONENT_VIEW:
					final Object[] viewArgs = (Object[]) msg.obj;
					// The title is only stored; the factory is handed to the dialog.
					componentTitle = (String) viewArgs[0];
					final NextDialogFactory nextDialogFactory = (NextDialogFactory) viewArgs[1];
					dialog.setNextDialogFactory(nextDialogFactory);
					break;
				case HIDE_DIALOG:
					dialog.hide();
					break;
				case SHOW_DIALOG:
					dialog.show();
					break;
				case CANCEL_DIALOG:
					dialog.cancel();
					break;
				case DISMISS_DIALOG:
					// After the dialog reports closed, the isClosed check at the top drops every
					// further message except INIT.
					dialog.close();
					break;
				}

				// Runs for each message that passed both filters, including INIT, after the switch
				// has applied it.
				if (messageListener != null) {
					messageListener.handle(msg);
				}
			}
		}

		private void updateProgressBar(TextProgressBar textProgressBar,
				int progress) {
			// With progress -1 the bar turns indeterminate, its label is blank and its progress is
			// left unchanged. With 42 and showPercent, the label reads "42%" and the bar is at 42;
			// without showPercent, the label is blank.
			final boolean ind = progress <= -1;
			textProgressBar.setIndeterminate(ind);

			if (ind) {
				textProgressBar.setText("");
			} else {
				textProgressBar.setText(showPercent ? progress + "%" : "");
				textProgressBar.setProgress(progress);
			}

		}

		/**
		 * Sets both bars to 0 with blank labels but leaves their indeterminate state as it was.
		 */
		private void resetViews() {
			primaryText.setText("");
			primarySmallLeftText.setText("");
			primarySmallRightText.setText("");
			secondaryText.setText("");
			secondarySmallLeftText.setText("");
			secondarySmallRightText.setText("");
			primaryProgressBar.setProgress(0);
			primaryProgressBar.setText("");
			secondaryProgressBar.setProgress(0);
			secondaryProgressBar.setText("");

		}
	}

	public Context getContext() {
		return context;
	}

	public void setState(OperationResult state) {
		this.state = state;
	}

	public void setStrings(NotificationBuilder strings) {
		this.strings = strings;
	}

	public void setPrimaryMax(int primaryMax) {
		this.primaryMax = primaryMax;
	}

	public void setSecondaryMax(int secondaryMax) {
		this.secondaryMax = secondaryMax;
	}

	public void incrementCounter() {
		counter++;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * Sets the listener that sees every handled message, and whether the bars label their
	 * progress as a percent.
	 */
	public void configure(MessageHandler messageListener, boolean showPercent) {
		this.messageListener = messageListener;
		this.showPercent = showPercent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ProgressDialogManager)) {
			return false;
		}
		final ProgressDialogManager obj = (ProgressDialogManager) o;
		return uuid.equals(obj.uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

}
