/*
 * Builds three app dialogs on top of AppDialog and DialogHelper. The first is a text input dialog
 * whose predicate both checks the text and decides whether the dialog closes. The second is a
 * storage picker with one card per storage root. The third is a style chooser with a preview for
 * each AppStyle. Each dialog is built, given its view and buttons, and then shown; results reach
 * the caller only through the callbacks passed in.
 */
package com.torvazo.btaf.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.btaf.config.AppStyle;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.StoragePaths;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.beans.ChooserItem;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.comps.ActionEditText;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public class InputDialogs {

    private static final String logTag = InputDialogs.class.getName();

    /**
     * A null description hides the title view. The text box is never in single-line mode, and only
     * lines above 1 give it a fixed height with top-aligned text.
     */
    public static void showInputDialog(final Context context, String title, String description,
                                       int lines, String text, boolean focusAtTheEnd,
                             final Callbacks.Predicate<String> onInput) {
        final AppDialog dialog = AppDialog.create(context, title);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout fileLayout = (LinearLayout) inflater.inflate(R.layout.input_value,
                null);
        TextView tvFileTitle = fileLayout.findViewById(R.id.textViewValueTitle);
        tvFileTitle.setText(description);
        tvFileTitle.setVisibility(description != null ? View.VISIBLE : View.GONE);
        final ActionEditText editText = fileLayout.findViewById(R.id.editTextValue);
        editText.setSingleLine(false);
        if (lines > 1) {
            editText.setLines(lines);
            editText.setGravity(Gravity.TOP);
        }
        editText.setText(text);
        // The Done key runs the same predicate as the positive button, and the dialog closes only
        // if it returns true, so rejected input keeps the dialog open for editing.
        DialogHelper.setImeAction(editText, EditorInfo.IME_ACTION_DONE, new Callbacks() {
            @Override
            public void run() {
                if (onInput.test(editText.getText().toString()))
                    dialog.close();
            }
        });
        ViewUtils.showKeyboardOnFocus(editText);
        // When focusAtTheEnd is true and text is not blank, the existing text is selected when the
        // box gains focus.
        if (!AppUtils.isBlank(text) && focusAtTheEnd)
            ViewUtils.selectAllOnFocus(editText, true);
        dialog.setView(fileLayout);
        DialogHelper.addPositiveButton(dialog, null, new Callbacks.Condition() {
            @Override
            public boolean check() {
                // The positive button's Condition returns the predicate result, the same test the
                // Done key uses.
                return onInput.test(editText.getText().toString());
            }
        });
        DialogHelper.addCancelButton(dialog, (String) null);
        dialog.show();
    }

    /**
     * Single-line variant that forwards with lines set to 1.
     */
    public static void showInputDialog(final Context context, String title, String description,
                                       String text, boolean focusAtTheEnd,
                                       final Callbacks.Predicate<String> onInput) {
        showInputDialog(context, title, description, 1, text, focusAtTheEnd, onInput);
    }

    /**
     * Storage cards are laid out in a horizontal row padded by 10 dp. Tapping a card reports that
     * storage's absolute path.
     */
    public static void showStoragePicker(final Context context, String title,
                                         final Callbacks.Predicate<String> onSelection) {
        final AppDialog dialog = AppDialog.create(context, title);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int padding10 = AppUtils.dpToPx(context.getResources(), 10);
        layout.setPadding(padding10, padding10, padding10, padding10);
        addStorageCards(layout, new Callbacks.Consumer<String>() {
            @Override
            public void accept(String option) {
                // The predicate's result is ignored: the dialog closes after any selection.
                onSelection.test(option);
                dialog.close();
            }
        });
        dialog.setView(layout);
        DialogHelper.addCancelButton(dialog, (String) null);
        dialog.show();
    }

    /**
     * Adds one item per AppStyle value, with a 100 dp preview icon, the style stored as its tag,
     * and only the current style checked.
     */
    public static void showStyleChooser(final Context context, AppStyle current,
                                        final Callbacks.Consumer<AppStyle> onStyleSelection) {
        final AppDialog dialog = AppDialog.create(context, context.getString(R.string.app_style));
        final List<ChooserItem> styleItems = new ArrayList<>();
        int iconSize = AppUtils.dpToPx(context.getResources(), 100);
        for (AppStyle s : AppStyle.values()) {
            styleItems.add(
                    new ChooserItem().withTitle(s.getName(context))
                            .withIcon(ViewUtils.createThemePreview(context, s))
                            .withTag(s)
                            .withChecked(s == current));
        }
        DialogHelper.showOptionDialogShort(dialog, styleItems, iconSize,
                new Callbacks.Predicate<Integer>() {
                    @Override
                    public boolean test(Integer integer) {
                        // The integer is an index into styleItems, whose order matches
                        // AppStyle.values(). The style is recovered from the tag, and returning
                        // true accepts the choice.
                        onStyleSelection.accept((AppStyle) styleItems.get(integer).getTag());
                        return true;
                    }
                });
    }

    /**
     * The first storage returned by StoragePaths is labeled internal storage with the SD card
     * icon; later ones use their own name and the other card icon. An empty array adds no cards.
     */
    private static void addStorageCards(final LinearLayout parent,
                                        final Callbacks.Consumer<String> onSelection) {
        final Context context = parent.getContext();
        StorageFile[] storages = StoragePaths.getAllStorages(context);
        for (int idx = 0; idx < storages.length; idx++) {
            final StorageFile storage = storages[idx];
            int icon = idx == 0 ? R.drawable.ic_sd_card : R.drawable.ic_gb_card;
            String title = idx == 0 ? context.getString(R.string.internal_storage) :
                    storage.getName();
            View cardView = ViewUtils.bindCardItem(context, null, icon, title);
            cardView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The card reports the captured storage's absolute path, not its title.
                    onSelection.accept(storage.getAbsolutePath());
                }
            });
            parent.addView(cardView);
        }
    }
}
