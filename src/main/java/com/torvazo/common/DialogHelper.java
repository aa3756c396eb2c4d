/*
 * Builds and shows AppDialog variants (plain, text list, item list, text input, checkbox,
 * confirmation, single-choice, and selectable list or grid) by filling the dialog's content and
 * then wiring buttons through the shared setup helpers at the end of the class. Each show method
 * follows the same order: set the content, register the cancel listener, add buttons, and call
 * show last so the dialog appears fully configured. A button or item callback that returns true
 * closes the dialog, while false keeps it open, which lets callers reject input. showResultDialog
 * records the pressed button and checkbox state in a FetchOptions and notifies a lock object, and
 * showSectionsConfirm skips the dialog entirely when no section has anything to show.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torvazo.common.beans.ChooserItem;
import com.torvazo.common.beans.FetchOptions;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.beans.NamedList;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.DialogButton;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.common.comps.SomeMoreLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers; each takes an AppDialog the caller has already created, for example
 * through AppDialog.create, and configures it in place before showing it.
 */
public class DialogHelper {

    //------- SIMPLE DIALOG ----------------------------------------------------
    /**
     * Muestra un cuadro de diálogo agregándole botones y callbacks
     */
    public static void showDialog(final AppDialog dialog, boolean addCancel, Callbacks onCancel) {
        // The cancel listener is registered before the cancel button is added, because that button
        // only calls dialog.cancel(). With a null onCancel, cancelling runs no extra action.
        setCancelCallback(dialog, onCancel);
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showSimpleDialog(final AppDialog dialog) {
        // Adds a cancel button with the default label and binds no cancel callback.
        showDialog(dialog, true, null);
    }

    //------- LIST DIALOG ------------------------------------------------------

    public static void showListDialog(final AppDialog dialog, List<String> list, boolean addCancel, Callbacks onCancel) {
        dialog.createTextList(list);
        setCancelCallback(dialog, onCancel);
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showStringListDialog(final AppDialog dialog, List<String> list) {
        showListDialog(dialog, list, true, null);
    }

    public static void showItemListDialog(final AppDialog dialog, List<ListItem> list, boolean addCancel, Callbacks onCancel) {
        dialog.createItemList(list);
        setCancelCallback(dialog, onCancel);
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    //------- INPUT DIALOG-------------------------------------------------------------

    /**
     * Muestra un cuadro de diálogo con una en entrada de texto
     *
     * @param dialog            Referencia del cuadro de diálogo
     * @param text              Texto inicial para mostrar en la entrada
     * @param lines             Umero de líneas del campo de entrada de texto
     * @param imeAction         Acción sugerida para IME del editText
     * @param positiveText      Texto para el botón positivo
     * @param positiveCallback  Función callback para el botón positivo,
     *                          la función recibe el nuevo texto
     *                          retorna true para cerrar la ventana
     * @param cancelText        Texto para botón cancelar
     * @param cancelCallback    Callback para botón cancelar
     */
    public static void showInputDialog(
            final AppDialog dialog, String text, int lines, int imeAction,
            String positiveText, final Callbacks.Predicate<String> positiveCallback,
            String cancelText, final Callbacks cancelCallback) {
        // The edit text is wrapped in a vertical LinearLayout so that its margins of 20 on the
        // left and right apply inside the dialog's custom view.
        LinearLayout linearLayout = new LinearLayout(dialog.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final ActionEditText editText = new ActionEditText(dialog.getContext());
        final TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 0);
        editText.setLines(lines);
        editText.setGravity(Gravity.TOP);
        editText.setLayoutParams(layoutParams);
        editText.setText(text);
        // Pressing the configured IME action, or Enter, runs the same predicate as the positive
        // button with the current text. The dialog closes only when the predicate returns true, so
        // a rejected value leaves it open for correction.
        setImeAction(editText, imeAction, new Callbacks() {
            @Override
            public void run() {
                if (positiveCallback.test(editText.getText().toString()))
                    dialog.close();
            }
        });
        linearLayout.addView(editText);

        dialog.setView(linearLayout);
        setCancelCallback(dialog, cancelCallback);
        // The supplier reads the text when the button is clicked, not when the dialog is built, so
        // the predicate receives whatever the user has typed by then.
        addPositiveResultButton(dialog, positiveText, positiveCallback,
                new Callbacks.Supplier<String>() {
                    @Override
                    public String get() {
                        return editText.getText().toString();
                    }
                });
        // A null cancelText makes addCancelButton use the cancel string resource.
        addCancelButton(dialog, cancelText);

        dialog.show();
    }

    public static void showSimpleInputDialog(final AppDialog dialog, String text,
                                             int lines, int imeAction, Callbacks.Predicate<String> callback) {
        // Null texts select the default button labels, and no cancel callback is bound.
        showInputDialog(dialog, text, lines, imeAction,
                null, callback, null, null);
    }

    //------ INPUT OPTION DIALOG----------------------------------------------------------------

    public static void showCheckBoxDialog(
            final AppDialog dialog,
            String checkBoxText,
            boolean defValue,
            String positiveText,
            final Callbacks.Predicate<Boolean> positiveCallback,
            String negativeText,
            final Callbacks.Predicate<Boolean> negativeCallback,
            String cancelText,
            final Callbacks.Consumer<Boolean> cancelCallback) {
        // checkBox is final so the anonymous supplier below can capture it. It stays null when no
        // label is given, and then no custom view is set at all.
        final CheckBox checkBox;
        if (checkBoxText != null) {
            LinearLayout linearLayout = new LinearLayout(dialog.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(10, 10, 10, 10);
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkBox = new CheckBox(dialog.getContext());
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setLayoutParams(layoutParams);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(defValue);
            linearLayout.addView(checkBox);

            dialog.setView(linearLayout);
        }
        else //no se muestra CheckBox
            checkBox = null;

        // One supplier feeds all three outcomes and reads the box state at the moment a button is
        // pressed or the dialog is cancelled. Without a checkbox, every outcome receives false.
        Callbacks.Supplier<Boolean> checkSupplier =
                new Callbacks.Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return checkBox != null && checkBox.isChecked();
                    }
                };

        // Cancelling passes the current checkbox state to cancelCallback. A null cancelCallback
        // registers nothing.
        bindCallback(dialog, cancelCallback, checkSupplier);
        addPositiveResultButton(dialog, positiveText, positiveCallback, checkSupplier);
        // The negative result button is added only when negativeText, the predicate and the
        // supplier are all non-null. addNegativeButton places it in the dialog's neutral slot.
        addNegativeResultButton(dialog, negativeText, negativeCallback, checkSupplier);
        addCancelButton(dialog, cancelText);

        dialog.show();
    }

    //------- CONFIRMATION DIALOG ----------------------------------------------
    public static void showConfirmDialog(
            final AppDialog dialog, String posText, Callbacks.Condition posCallback, String cancelText,
            final Callbacks onCancel) {
        setCancelCallback(dialog, onCancel);
        // posCallback decides whether the dialog closes. A null posText falls back to the accept
        // string.
        addPositiveButton(dialog, posText, posCallback);
        //texto cancelar predeterminado
        addCancelButton(dialog, cancelText);
        dialog.show();
    }

    public static void showActionDialog(final AppDialog dialog, Callbacks.Condition action) {
        // Confirmation with all defaults: accept and cancel labels come from resources, and no
        // cancel callback is set.
        showConfirmDialog(dialog, null, action, null, null);
    }

    //-------- SINGLE-CHOICE DIALOG---------------------------------------------------------------

    public static void showSingleChoiceDialog(
            final AppDialog dialog, List<String> items, int checked,
            boolean addCancel, final Callbacks.Predicate<Integer> listener, Callbacks onCancel) {
        setCancelCallback(dialog, onCancel);

        // i is the clicked position in items. The dialog stays open when listener is null or
        // returns false, so tapping an item alone does nothing without a listener.
        dialog.createSingleChoiceList(items, checked, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null && listener.test(i))
                    dialog.close();
            }
        });
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showChoiceDialog(final AppDialog dialog, List<String> items,
                                        Callbacks.Predicate<Integer> listener) {
        // -1 is passed as the checked index, so no item starts checked.
        showSingleChoiceDialog(dialog, items, -1, true, listener, null);
    }

    //------- OPTIONS DIALOG---------------------------------------------------------

    public static void showOptionDialog(
            final AppDialog dialog, final List<ChooserItem> options, boolean addCancel,
            final Callbacks.Predicate<Integer> listener, Callbacks onCancel) {
        setCancelCallback(dialog, onCancel);

        dialog.createSelectableList(options, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null && listener.test(position))
                    dialog.close();
            }
        });
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showSelectedOptionDialog(
            final AppDialog dialog, final List<ChooserItem> options, int selected, boolean addCancel,
            final Callbacks.Predicate<Integer> listener, Callbacks onCancel) {
        setCancelCallback(dialog, onCancel);

        // Same close rule as showOptionDialog, but the options are shown as a grid, with selected
        // passed through to createSelectableGrid.
        dialog.createSelectableGrid(options, selected, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && listener.test(position))
                    dialog.close();
            }
        });
        if (addCancel)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showOptionDialogShort(
            final AppDialog dialog, List<ChooserItem> options, int selected,
            Callbacks.Predicate<Integer> callback) {
        showSelectedOptionDialog(dialog, options, selected, true, callback, null);
    }

    //------ DIALOG RESULT---------------------------------------------------------

    public static void showResultDialog(final Object lock,
                                        final FetchOptions result, final AppDialog dialog, String addMsg, boolean defValue,
                                        String posText, String neutralText, String negText) {
        // Each callback stores the pressed button and checkbox state in result before notifying,
        // so a thread waiting on lock sees both values once it wakes. notify wakes only one
        // waiting thread. The synchronized block is required because notify throws
        // IllegalMonitorStateException unless the caller holds the lock's monitor.
        Callbacks.Predicate<Boolean> posCallback = new Callbacks.Predicate<Boolean>() {
            @Override
            public boolean test(Boolean checked) {
                result.setType(DialogButton.POSITIVE);
                result.setEnabled(checked);
                synchronized (lock) {
                    lock.notify();
                }
                // Returning true closes the dialog once the result is recorded.
                return true;
            }
        };
        Callbacks.Predicate<Boolean> neutCallback = new Callbacks.Predicate<Boolean>() {
            @Override
            public boolean test(Boolean checked) {
                result.setType(DialogButton.NEUTRAL);
                result.setEnabled(checked);
                synchronized (lock) {
                    lock.notify();
                }
                return true;
            }
        };
        // This is a Consumer rather than a Predicate because it is bound to cancellation, where
        // there is no close decision to make. Cancelling therefore reports NEGATIVE.
        Callbacks.Consumer<Boolean> negCallback = new Callbacks.Consumer<Boolean>() {
            @Override
            public void accept(Boolean checked) {
                result.setType(DialogButton.NEGATIVE);
                result.setEnabled(checked);
                synchronized (lock) {
                    lock.notify();
                }
            }
        };
        // neutralText and neutCallback become the checkbox dialog's negative button, which
        // addNegativeButton places in the neutral slot. negText labels the cancel button, whose
        // cancellation triggers negCallback. A null addMsg shows no checkbox, so every outcome
        // reports false as the enabled state.
        showCheckBoxDialog(dialog, addMsg, defValue,
                posText, posCallback, neutralText, neutCallback, negText, negCallback);
    }

    //------- SHOW OPEN AS -----------------------------------------------------------
    public static AppDialog showOpenAsDialog(
            final Context context, final StorageFile file, final Bundle extras, final int flags) {
        // The dialog stays null when the file is missing, and only a toast is shown, so callers
        // must handle a null return.
        AppDialog dialog = null;
        if (!file.exists())
            AppUtils.showToast(context, context.getString(
                    R.string.file_not_found) + ":\n" + file);
        else {
            // The order of this list must match the switch below: index 0 is text, 1 image, 2
            // audio, 3 video and 4 other.
            List<String> openTypes = Arrays.asList(context.getString(R.string.text),
                    context.getString(R.string.image), context.getString(R.string.audio),
                    context.getString(R.string.video), context.getString(R.string.other));

            dialog = AppDialog.create(context, context.getString(R.string.open_as));
            // Returning true closes the dialog after the open request is issued. The default
            // branch throws for any index outside the five entries.
            showSingleChoiceDialog(dialog, openTypes, -1, true, new Callbacks.Predicate<Integer>() {
                @Override
                public boolean test(Integer index) {
                    switch (index) {
                        case 0: //text
                            FileUtils.openFile(context, file, "text/plain", extras, flags);
                            break;
                        case 1: //image
                            FileUtils.openFile(context, file, "image/*", extras, flags);
                            break;
                        case 2://audio
                            FileUtils.openFile(context, file, "audio/*", extras, flags);
                            break;
                        case 3://video
                            FileUtils.openFile(context, file, "video/*", extras, flags);
                            break;
                        case 4://other
                            FileUtils.openFile(context, file, "*/*", extras, flags);
                            break;
                        default:
                            throw new IllegalArgumentException("Unk. open as: " + index);
                    }
                    return true;
                }
            }, null);
        }
        return dialog;
    }

    //-------------------------------------------------------------------------
    public static <T> void showSectionsConfirm(final Context context,
                                               final Callbacks.Consumer<T[]> consumer,
                                               final T[] items,
                                               NamedList... sections) {
        //verificar si hay sub elementos
        boolean sectionsExist = false; //si hay secciones o text view que mostrar
        // sections may be null or hold only empty lists; both cases count as nothing to show and
        // run the consumer at once.
        if (sections != null) {
            for (NamedList section : sections) {
                if (!section.isEmpty()) {
                    sectionsExist = true;
                    break;
                }
            }
        }
        //si no hay secciones se ejecuta la acción directamente
        if (!sectionsExist)
            consumer.accept(items);
        else {
            // With no items to act on, the dialog becomes a warning with only a cancel button. For
            // example, an empty items array with one non-empty section shows that section and no
            // accept button.
            boolean actionPossible = items.length > 0;
            AppDialog dialog = AppDialog.create(context,
                    actionPossible ? context.getString(R.string.confirmation) :
                            context.getString(R.string.warning));

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = LayoutInflater.from(context);
            // sections is non-null here because sectionsExist can only be true after the loop
            // above found a non-empty entry. Empty sections are skipped again so they add no blank
            // headers.
            for (NamedList section : sections) {
                if (!section.isEmpty()) {
                    LinearLayout sectionLayout =
                            (LinearLayout) inflater.inflate(R.layout.dialog_list_section, null);
                    TextView textViewTitle = sectionLayout.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(section.getName());
                    SomeMoreLayout someMore = sectionLayout.findViewById(R.id.someMoreLayout);
                    someMore.setItems(section.getItems());
                    linearLayout.addView(sectionLayout);
                }
            }

            if (actionPossible) { //descripción proceder
                TextView textView = new TextView(context);
                textView.setText(context.getString(
                        R.string.you_want_to_continue_without_these_elements));
                int dpValue = 10;
                // 10 dp is converted to pixels so the padding keeps the same physical size across
                // screen densities.
                int padding = AppUtils.dpToPx(context.getResources(), dpValue);
                textView.setPadding(padding, padding, padding, padding);
                linearLayout.addView(textView);
            }

            dialog.setView(linearLayout);

            if (actionPossible) {
                // The consumer receives the full items array only after the user confirms, and
                // returning true then closes the dialog.
                addPositiveButton(dialog, null, new Callbacks.Condition() {
                    @Override
                    public boolean check() {
                        consumer.accept(items);
                        return true;
                    }
                });

            }
            addCancelButton(dialog, null);
            dialog.show();
        }
    }

    //---- COMMON SETUP-----------------------------------------------------

    public static void setCancelCallback(
            final AppDialog dialog, final Callbacks cancelCallback) {
        // With a null callback nothing is registered, and any listener already on the dialog is
        // left as it was.
        if (cancelCallback != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelCallback.run();
                }
            });
        }
    }

    public static <T> void bindCallback(
            final AppDialog dialog, final Callbacks.Consumer<T> callback,
            final Callbacks.Supplier<T> valueSupplier) {
        // Adapts a callback that takes a value to the no-argument cancel listener. The value is
        // fetched at the moment of cancellation. Nothing is bound if either argument is null.
        if (callback != null && valueSupplier != null)
            setCancelCallback(dialog, new Callbacks() {
                @Override
                public void run() {
                    callback.accept(valueSupplier.get());
                }
            });
    }

    public static <T> void addPositiveButton(final AppDialog dialog,
                                             String text, final Callbacks.Condition callback) {
        // A null text falls back to the accept string. The click closes the dialog only when
        // callback is non-null and check returns true.
        dialog.setPositiveButton(text != null ? text :
                        dialog.getContext().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null && callback.check())
                            dialog.close();
                    }
                });
    }

    public static <T> void addPositiveResultButton(AppDialog dialog, String text,
                                                   final Callbacks.Predicate<T> callback,
                                                   final Callbacks.Supplier<T> valueSupplier) {
        // Nothing is added when the callback or the supplier is null, so the dialog then gets no
        // positive button from this helper.
        if (callback != null && valueSupplier != null)
            addPositiveButton(dialog, text, new Callbacks.Condition() {
                @Override
                public boolean check() {
                    return callback.test(valueSupplier.get());
                }
            });
    }

    public static <T> void addNegativeButton(final AppDialog dialog, String text,
                                             final Callbacks.Condition callback) {
        // Unlike the positive button, both text and callback are required here, so a null text
        // means no button rather than a default label. The button is set through setNeutralButton.
        if (text != null && callback != null)
            dialog.setNeutralButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback.check())
                        dialog.close();
                }
            });
    }

    public static <T> void addNegativeResultButton(AppDialog dialog, String text,
                                                   final Callbacks.Predicate<T> callback,
                                                   final Callbacks.Supplier<T> valueSupplier) {
        // All three arguments must be non-null, otherwise no button is added and the predicate is
        // never consulted.
        if (text != null && callback != null && valueSupplier != null)
            addNegativeButton(dialog, text, new Callbacks.Condition() {
                @Override
                public boolean check() {
                    return callback.test(valueSupplier.get());
                }
            });
    }

    public static void addCancelButton(
            final AppDialog dialog, String text) {
            // The button calls dialog.cancel() rather than close, so the press goes through the
            // dialog's cancel path, where setCancelCallback and bindCallback attach their
            // listeners.
            dialog.setNegativeButton(
                    text != null ? text : dialog.getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.cancel();
                }
            });
    }

    // Cambiar botón accion
    public static void setImeAction(final ActionEditText actionEditText,
                                    final int imeAction, final Callbacks callback) {
        // A negative imeAction leaves the edit text's IME options and editor listener untouched,
        // so callers can pass -1 to skip this setup.
        if (imeAction >= 0) {
            actionEditText.setImeOptions(imeAction);
            actionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The callback fires on either the configured action id or a hardware Enter
                    // key-down. Checking only ACTION_DOWN stops one Enter press from firing twice,
                    // once for the down event and once for the up event. Returning true consumes
                    // the event.
                    if (actionId == imeAction || (event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (callback != null)
                            callback.run();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    static void applyDialogSettings(
            AppDialog dialog, String title, String foot, boolean system, ProgressDialogManager progressManager,
            NotificationBuilder builder) {
        Context context = dialog.getContext();
        // system selects TYPE_SYSTEM_ALERT so the dialog can sit above other apps' windows. On
        // Android, that window type needs the overlay permission.
        int type = system ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION;
        dialog.getWindow().setType(type);
        if (system && !progressManager.isVisibleOnScreen())
            dialog.setTitle(context.getString(R.string.app_name) + " (" + title + ")");
        String footer = builder.getFooter();
        // The builder's footer, when present, takes precedence over its title for the dialog
        // title, and foot becomes the dialog message.
        String mainTitle = footer == null ? builder.getTitle() : footer;
        dialog.setTitle(mainTitle);
        dialog.setMessage(foot);
    }
}
