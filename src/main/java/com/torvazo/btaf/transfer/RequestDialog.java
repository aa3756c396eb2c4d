package com.torvazo.btaf.transfer;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.torvazo.btaf.adapter.ConfirmAdapter;
import com.torvazo.btaf.items.PropertyBag;
import com.torvazo.common.AppDialog;
import com.torvazo.common.chooser.Callbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing incoming requests, one confirm_item row each with accept and cancel buttons.
 * Answering a row hands its bag to the matching callback and removes the row; the dialog hides
 * when no rows are left and shows again with the next request. Back hides it and keeps the rows.
 */
public class RequestDialog {

    private final Activity activity;
    private final AppDialog dialog;
    /**
     * This list is shared with the adapter. Every change is followed by notifyDataSetChanged.
     */
    private final List<PropertyBag> requests = new ArrayList<>();
    private final ConfirmAdapter adapter;

    public RequestDialog(Activity activity, String title, String acceptText, String cancelText,
                         final Callbacks.Consumer<PropertyBag> onAccept,
                         final Callbacks.Consumer<PropertyBag> onReject) {
        this.activity = activity;
        dialog = AppDialog.create(activity, title);
        adapter = new ConfirmAdapter(activity, requests, acceptText, cancelText,
                new Callbacks.Consumer<PropertyBag>() {
                    @Override
                    public void accept(PropertyBag bag) {
                        // The row is removed before the callback, so it is gone even if the
                        // callback throws. A show() from inside the callback then finds the dialog
                        // in its updated state.
                        remove(bag);
                        onAccept.accept(bag);
                    }
                },
                new Callbacks.Consumer<PropertyBag>() {
                    @Override
                    public void accept(PropertyBag bag) {
                        remove(bag);
                        onReject.accept(bag);
                    }
                });
        ListView listView = dialog.createListView(ListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        dialog.setListContent(listView);
        // Not cancellable: a cancel would close the dialog for good, while requests keep coming.
        dialog.setCancelable(false);
        dialog.setOnBackPressedListener(new AppDialog.BackPressListener() {
            @Override
            public void onBackPressed(DialogInterface d) {
                // Back only hides the dialog. The rows stay, and the next show() brings the dialog
                // back with all of them.
                if (dialog.isActive()) {
                    dialog.hide();
                }
            }
        });
    }

    /** Adds a request row and shows the dialog. */
    public void show(PropertyBag request) {
        requests.add(request);
        adapter.notifyDataSetChanged();
        // A dialog cannot attach its window to a finishing activity. The row is still added.
        if (!dialog.isActive() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /** Closes the dialog for good; call when the activity is destroyed. */
    public void release() {
        // Rows are dropped before closing, so the closed dialog holds no requests.
        requests.clear();
        if (!dialog.isClosed()) {
            dialog.close();
        }
    }

    private void remove(PropertyBag request) {
        // Matches by the bag's equals and removes only the first equal bag.
        requests.remove(request);
        adapter.notifyDataSetChanged();
        // Hides only when the last row goes. After a Back the dialog is already inactive, so
        // nothing happens.
        if (requests.isEmpty() && dialog.isActive()) {
            dialog.hide();
        }
    }
}
