/*
 * Wraps an AlertDialog whose content comes from an inflated layout holding a description, a
 * message and a container. It tracks its own hidden, canceled and closed flags on top of the
 * platform's showing state. Buttons are recorded as DialogOption values, and the show, cancel and
 * back-press listeners are kept in fields and called by this class rather than by the platform;
 * copyFrom reads all of these to rebuild an equivalent dialog. cancel runs the cancel listener and
 * then close, which dismisses the window and runs the close listener. After either one, isClosed
 * is true and show, hide, cancel and close return early. The static create methods read the list
 * selector, button background and dark flag from the context's theme.
 */
package com.torvazo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.adapter.InfoListAdapter;
import com.torvazo.common.adapter.OptionListAdapter;
import com.torvazo.common.beans.ChooserItem;
import com.torvazo.common.beans.DialogOption;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.chooser.AttachState;

import java.util.ArrayList;
import java.util.List;

/**
 * AlertDialog whose lifetime ends in close(); after cancel or close the dialog refuses to show,
 * hide or close again.
 */
public class AppDialog extends AlertDialog {

	private static final String TAG = AppDialog.class.getName();

	/**
	 * When set, replaces the platform back-press handling entirely; see onBackPressed.
	 */
	public interface BackPressListener {
		void onBackPressed(DialogInterface dialog);
	}
	/**
	 * Called from close after the window is dismissed, including when close is reached through
	 * cancel.
	 */
	public interface CloseListener {
		void onClose(DialogInterface dialog);
	}
	/**
	 * Builds a dialog that is shown on top of this one right after this one shows; show keeps the
	 * factory until one of its dialogs is actually showing.
	 */
	public interface NextDialogFactory {
		AppDialog create(DialogInterface dialog);
	}

	private final TextView descriptionView;
	private final TextView messageView;
	private final LinearLayout container;
	/**
	 * Theme resource id for list and grid selectors; 0 keeps the widget's default selector.
	 */
	private final int selector;
	/**
	 * Theme resource applied to each existing button when the dialog shows; 0 skips the styling.
	 */
	private final int buttonBackground;
	private final boolean darkTheme;

	/**
	 * String copies of the values last set, which copyFrom replays onto another dialog.
	 */
	private String title;
	private String description;
	private String message;
	private Drawable icon;

	/**
	 * Mirrors the platform cancelable flag so copyFrom can copy it.
	 */
	private boolean cancelable;
	/**
	 * Null when the button is absent; otherwise the label and listener last accepted by setButton.
	 */
	private DialogOption positiveButton, negativeButton, neutralButton;

	/**
	 * Kept here instead of being registered with the platform; show calls it, because the platform
	 * slot holds the constructor's button-styling listener.
	 */
	private OnShowListener showListener;
	/**
	 * Called by cancel itself after super.cancel, not by the platform.
	 */
	private OnCancelListener cancelListener;

	private BackPressListener backListener;
	private CloseListener closeListener;

	/**
	 * Cleared only after a dialog it created is showing, so a failed attempt is retried on the
	 * next show.
	 */
	private NextDialogFactory nextFactory;

	/**
	 * NONE until the window is first attached, then follows attach and detach events.
	 */
	private AttachState state = AttachState.NONE;

	/**
	 * Set by hide; cleared by a successful show, by cancel and by close. isActive reads it.
	 */
	private boolean hidden;
	/**
	 * canceled and closed only ever change from false to true, and either one makes isClosed true
	 * for good.
	 */
	private boolean canceled;
	private boolean closed;

	/**
	 * Private; instances come from the static create methods, which resolve the three theme values
	 * first.
	 */
	private AppDialog(Context context, int selector, int buttonBackground, boolean darkTheme) {
		super(context);

		this.selector = selector;
		this.buttonBackground = buttonBackground;
		this.darkTheme = darkTheme;

		// Goes through the override so the cancelable field matches the platform flag from the
		// start.
		setCancelable(true);

		// Calls super because the public setOnShowListener override only stores a field. The
		// platform runs this listener once the buttons exist.
		super.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				if (buttonBackground != 0) {
					// getButton gives null for a button that was never set, hence the null check
					// below.
					Button[] buttons = new Button[]{getButton(BUTTON_POSITIVE), getButton(BUTTON_NEGATIVE), getButton(BUTTON_NEUTRAL)};
					for (Button button : buttons) {
						if (button != null) {
							AppUtils.setThemeBackground(button, buttonBackground);
						}
					}
				}
			}
		});


		// This layout is the only view handed to the platform; the overridden setView fills its
		// inner container instead.
		View view = View.inflate(context, R.layout.dialog_view, null);
		descriptionView = (TextView) view.findViewById(R.id.description);
		messageView = (TextView) view.findViewById(R.id.message);
		container = (LinearLayout) view.findViewById(R.id.container);
		// Calls super because the override would place this layout inside its own container.
		super.setView(view);

		// Null text hides both text views (GONE) until real text is set.
		setDescription((CharSequence) null);
		setMessage(null);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.state = AttachState.ATTACHED;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.state = AttachState.DETACHED;
	}

	@Override
	public void setView(View view) {
		// Replaces any earlier content, so each list helper leaves only its own view in the
		// container.
		container.removeAllViews();
		container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setIcon(Drawable icon) {
		super.setIcon(icon);
		this.icon = icon;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		this.title = title != null ? title.toString() : null;
	}

	@Override
	public void setMessage(CharSequence message) {
		messageView.setText(message);
		// Null hides the view instead of leaving an empty line.
		messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
		this.message = message != null ? message.toString() : null;
	}

	@Override
	public boolean isShowing() {
		// After close or cancel this reports false even if the platform still considers the window
		// showing.
		return !isClosed() && super.isShowing();
	}

	@Override
	public synchronized void show() {
		// Closed covers both cancel and close, so a dialog that has ended is never shown again.
		if (isClosed()) {
			Logger.error(TAG, "Tried to show() but the Dialog is already closed or visible!");
			return;
		}
		// Exceptions from the platform show are logged rather than thrown; the isShowing check
		// below decides whether the listener and the next dialog run.
		try {
			super.show();
		} catch (RuntimeException e) {
			Logger.error(TAG, "show failed", e);
		}

		// Runs only when the window really appeared, so a failed show leaves hidden, the listener
		// and the factory untouched.
		if (isShowing()) {
			this.hidden = false;

			if (showListener != null) {
				showListener.onShow(this);
			}

			// Example: if the next dialog fails to show, next.isShowing() is false and the factory
			// stays, so the next show of this dialog builds a fresh dialog and tries again.
			if (nextFactory != null) {
				AppDialog next = nextFactory.create(this);
				next.show();
				if (next.isShowing()) nextFactory = null;
			}
		}
	}

	@Override
	public synchronized void hide() {
		// A second hide in a row is refused, so only show, cancel or close can reset hidden.
		if (isClosed() || hidden) {
			Logger.error(TAG, "Tried to hide() but the Dialog is already closed or hidden!");
			return;
		}
		this.hidden = true;
		super.hide();
	}

	// Dismissal goes through close()
	@Override
	@Deprecated
	public void dismiss() {
	}

	@Override
	public synchronized void cancel() {
		if (isClosed()) {
			Logger.error(TAG, "Tried to cancel() but the Dialog is already closed or canceled!");
			return;
		}

		// canceled is set before super.cancel, so any nested show, hide or cancel during the
		// platform call or the listener returns early.
		this.canceled = true;
		this.hidden = false;
		try {
			super.cancel();
		} catch (RuntimeException e) {
			Logger.error(TAG, "cancel failed", e);
		}

		// Called directly because setOnCancelListener never registers the listener with the
		// platform.
		if (cancelListener != null) {
			cancelListener.onCancel(this);
		}

		// Cancelling always ends in close(), so the close listener runs after the cancel
		// listener.
		close();
	}

	@Override
	public void setCancelable(boolean flag) {
		// Keeps the platform flag and the copy used by copyFrom in step.
		super.setCancelable(flag);

		this.cancelable = flag;
	}

	@Override
	public void setOnShowListener(OnShowListener listener) {
		// Only stored; show calls it after a successful super.show.
		this.showListener = listener;
	}

	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		// Only stored; cancel calls it before closing.
		this.cancelListener = listener;
	}

	@Override
	@Deprecated
	public void setOnDismissListener(OnDismissListener listener) {
	}

	@Override
	@Deprecated
	public void setDismissMessage(Message msg) {
	}

	/**
	 * With a listener set, the platform default, which cancels a cancelable dialog, is skipped;
	 * the listener must call cancel or close itself if the dialog should go away.
	 */
	@Override
	public void onBackPressed() {
		if (backListener != null) {
			backListener.onBackPressed(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	@Deprecated
	public void setButton(int whichButton, CharSequence text, Message msg) {
	}

	@Override
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		// createButton returns null unless both text and listener are non-null. For example,
		// setButton(BUTTON_NEUTRAL, "Later", null) removes the neutral button.
		DialogOption option = createButton(whichButton, text, listener);
		// A removed button still gets an empty label and a null listener on the platform side.
		super.setButton(whichButton, option != null ? option.getLabel() : "", option != null ? option.getListener() : null);
		// getButton is null before the dialog's views exist; visibility is then left to the label
		// passed above.
		Button button = getButton(whichButton);
		if (button != null) {
			button.setVisibility(option != null ? View.VISIBLE : View.GONE);
		}

		// Records the option so copyFrom can replay it.
		updateButtons(whichButton, option);
	}


	/**
	 * Values other than the three button constants are ignored.
	 */
	private void updateButtons(int whichButton, DialogOption option) {
		switch (whichButton) {
			case BUTTON_POSITIVE:
				positiveButton = option;
				break;
			case BUTTON_NEGATIVE:
				negativeButton = option;
				break;
			case BUTTON_NEUTRAL:
				neutralButton = option;
				break;
		}
	}

	/**
	 * Only closed is checked here, so cancel can still reach this after setting canceled. A second
	 * close only logs.
	 */
	public synchronized void close() {
		if (closed) {
			Logger.error(TAG, "Tried to close() but the Dialog is already closed!");
			return;
		}
		this.closed = true;
		this.hidden = false;
		try {
			// Uses super.dismiss because this class's dismiss does nothing.
			super.dismiss();
		} catch (RuntimeException e) {
			Logger.error(TAG, "dismiss failed", e);
		}
		if (closeListener != null) {
			closeListener.onClose(this);
		}
	}

	public void setOnBackPressedListener(BackPressListener listener) {
		this.backListener = listener;
	}

	public void setOnCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	public void setNextDialogFactory(NextDialogFactory factory) {
		this.nextFactory = factory;
	}

	/**
	 * A null option removes the button through setButton's null handling.
	 */
	public void setButtonSpec(int whichButton, DialogOption option) {
		if (option != null) {
			setButton(whichButton, option.getLabel(), option.getListener());
		} else {
			setButton(whichButton, null, (OnClickListener) null);
		}
	}

	public void setPositiveButton(String text, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(String text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	public void setNeutralButton(String text, OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	public void setDescription(CharSequence text) {
		descriptionView.setText(text);
		descriptionView.setVisibility(text != null ? View.VISIBLE : View.GONE);
		this.description = text != null ? text.toString() : null;
	}

	public boolean isLargeScreen() {
		return AppUtils.isLargeScreen(getContext());
	}

	/**
	 * Stricter than isShowing: also requires the window's decor view to be VISIBLE, which the
	 * platform hide changes.
	 */
	public boolean isVisibleOnScreen() {
		return isShowing() && getWindow() != null && getWindow().getDecorView() != null && getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	/**
	 * False after hide even though the window still counts as showing.
	 */
	public boolean isActive() {
		return !hidden && isShowing();
	}

	public boolean isClosed() {
		return canceled || closed;
	}

	/**
	 * Replays settings through the public setters, so a source button with a null option is
	 * removed here too. The content set with setView, the attach state and the hidden, canceled
	 * and closed flags are not copied. A null source does nothing.
	 */
	public void copyFrom(AppDialog dialog) {
		if (dialog != null) {
			setIcon(dialog.icon);
			setTitle(dialog.title);
			setMessage(dialog.message);
			setDescription(dialog.description);
			setButtonSpec(BUTTON_POSITIVE, dialog.positiveButton);
			setButtonSpec(BUTTON_NEGATIVE, dialog.negativeButton);
			setButtonSpec(BUTTON_NEUTRAL, dialog.neutralButton);
			setCancelable(dialog.cancelable);
			setOnShowListener(dialog.showListener);
			setOnCancelListener(dialog.cancelListener);
			setOnCloseListener(dialog.closeListener);
			setOnBackPressedListener(dialog.backListener);
			setNextDialogFactory(dialog.nextFactory);
		}
	}

	/**
	 * The selector is applied only when the theme gave a non-zero resource.
	 */
	public ListView createListView(int choiceMode) {
		ListView list = new ListView(getContext());
		list.setChoiceMode(choiceMode);
		list.setCacheColorHint(AppUtils.getColorCompat(getContext(), R.color.transparent));
		if (selector != 0) {
			list.setSelector(selector);
		}
		return list;
	}

	/**
	 * maxResolution becomes the column width, and AUTO_FIT fits as many columns as possible. For
	 * example, a 720-wide grid with maxResolution 192 gets 3 columns, ignoring spacing.
	 */
	public GridView createGridView(int choiceMode, int maxResolution) {
		GridView grid = new GridView(getContext());
		grid.setChoiceMode(choiceMode);
		grid.setCacheColorHint(AppUtils.getColorCompat(getContext(), R.color.transparent));
		grid.setGravity(Gravity.CENTER);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(maxResolution);

		if (selector != 0) {
			grid.setSelector(selector);
		}
		return grid;
	}

	/**
	 * A checked value of -1 or less uses plain item rows and checks nothing. A value of 0 or more
	 * uses single-choice rows, checks that position and scrolls to it; checked = 2 marks the third
	 * row.
	 */
	public ArrayAdapter<String> createSingleChoiceList(List<String> options, int checked, AdapterView.OnItemClickListener listener) {
		ListView list = createListView(AbsListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(listener);

		int layout = checked > -1 ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), layout, android.R.id.text1, options);
		list.setAdapter(adapter);

		if (checked > -1) {
			list.setItemChecked(checked, true);
			list.setSelection(checked);
		}

		setListContent(list);
		return adapter;
	}

	/**
	 * On an enabled item, a click unchecks every option, checks the clicked one, notifies it and
	 * then forwards to onItemClick. Clicks on disabled items are dropped. Each option gets the
	 * adapter before the list does.
	 */
	public OptionListAdapter createSelectableList(final List<ChooserItem> options, final AdapterView.OnItemClickListener onItemClick) {
		ListView list = createListView(AbsListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				ChooserItem item = (ChooserItem) parent.getItemAtPosition(position);
				if (item.isEnabled()) {
					List<ChooserItem> clone = new ArrayList<ChooserItem>(options);
					for (ChooserItem opt : clone) {
						opt.withChecked(false);
					}
					item.withChecked(true);
					item.notifyChanged();
					onItemClick.onItemClick(parent, itemView, position, id);
				}
			}
		});

		OptionListAdapter adapter = new OptionListAdapter(list, options);
		for (ChooserItem opt : options) {
			opt.setAdapter(adapter);
		}
		list.setAdapter(adapter);
		setListContent(list);
		return adapter;
	}

	/**
	 * Same click handling and adapter wiring as createSelectableList, laid out in an auto-fit
	 * grid.
	 */
	public OptionListAdapter createSelectableGrid(final List<ChooserItem> options, int maxResolution, final AdapterView.OnItemClickListener onItemClick) {
		GridView grid = createGridView(AbsListView.CHOICE_MODE_SINGLE, maxResolution);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				ChooserItem item = (ChooserItem) parent.getItemAtPosition(position);
				if (item.isEnabled()) {
					List<ChooserItem> clone = new ArrayList<ChooserItem>(options);
					for (ChooserItem opt : clone) {
						opt.withChecked(false);
					}
					item.withChecked(true);
					item.notifyChanged();
					onItemClick.onItemClick(parent, itemView, position, id);
				}
			}
		});

		OptionListAdapter adapter = new OptionListAdapter(grid, options);
		for (ChooserItem opt : options) {
			opt.setAdapter(adapter);
		}
		grid.setAdapter(adapter);
		setListContent(grid);
		return adapter;
	}

	/**
	 * The transparent selector shows no highlight, and each row's text is forced to size 14 (sp)
	 * on every getView.
	 */
	public ArrayAdapter<String> createTextList(List<String> options) {
		ListView list = createListView(AbsListView.CHOICE_MODE_SINGLE);
		list.setSelector(R.color.transparent);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item, android.R.id.text1, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setTextSize(14);
				return v;
			}
		};

		list.setAdapter(adapter);
		setListContent(list);
		return adapter;
	}

	/**
	 * Display-only list: no choice mode and a transparent selector. Each ListItem gets the adapter
	 * before the list does.
	 */
	public InfoListAdapter createItemList(List<ListItem> options) {
		ListView list = createListView(AbsListView.CHOICE_MODE_NONE);
		list.setSelector(R.color.transparent);

		InfoListAdapter adapter = new InfoListAdapter(list, options);
		for (ListItem opt : options) {
			opt.setAdapter(adapter);
		}
		list.setAdapter(adapter);
		setListContent(list);
		return adapter;
	}

	/**
	 * Goes through the overridden setView, so earlier container content is replaced.
	 */
	public void setListContent(AbsListView listView) {
		setView(listView);
	}

	/**
	 * Attributes missing from the theme give 0, 0 and false, which turn off selector and button
	 * styling. A null title leaves the title unset.
	 */
	public static AppDialog create(Context context, String title) {
		TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.dialogListSelector, R.attr.dialogButtonBackgroundState, R.attr.darkDialog});
		int selector = a.getResourceId(0, 0);
		int background = a.getResourceId(1, 0);
		boolean darkSelector = a.getBoolean(2, false);
		a.recycle();

		AppDialog dialog = new AppDialog(context, selector, background, darkSelector);
		if (title != null) {
			dialog.setTitle(title);
		}
		return dialog;
	}

	public static AppDialog createWithMessage(Context context, String title, String message) {
		AppDialog dialog = create(context, title);
		if (message != null) {
			dialog.setMessage(message);
		}
		return dialog;
	}

	/**
	 * An icon resource id of 0 leaves the icon unset.
	 */
	public static AppDialog createWithIconRes(Context context, String title, String message, int icon) {
		AppDialog dialog = createWithMessage(context, title, message);
		if (icon != 0) {
			dialog.setIcon(icon);
		}
		return dialog;
	}

	public static AppDialog createWithIcon(Context context, String title, String message, Drawable icon) {
		AppDialog dialog = createWithMessage(context, title, message);
		if (icon != null) {
			dialog.setIcon(icon);
		}
		return dialog;
	}

	/**
	 * Both text and listener are required; if either is missing, the button is treated as absent.
	 */
	private DialogOption createButton(int whichButton, CharSequence text, OnClickListener listener) {
		return text != null && listener != null ? new DialogOption(text, listener) : null;
	}
}
