/*
 * Gives chooser files a context menu. It first checks that the file still exists, then builds
 * parallel label and callback lists whose entries depend on the selection mode and whether the
 * file is a zip. It shows them in a choice dialog that runs the callback at the chosen index.
 * Rename, decompress and remove report back through view.exploreCurrent, so the listing refreshes
 * after the folder changes.
 */
package com.torvazo.btaf.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.BaseActivity;
import com.torvazo.btaf.ChooserActivity;
import com.torvazo.btaf.ShipmentActivity;
import com.torvazo.btaf.transfer.FileArchiver;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.FileActions;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.common.beans.FileEntry;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.SelectionMode;
import com.torvazo.common.comps.ChooserView;

import java.util.ArrayList;
import java.util.List;

public class FileItem extends FileEntry {
    private static final String TAG = FileItem.class.getName();

    public FileItem(final ChooserActivity context, StorageFile file) {
        super(context, file);
    }

    @Override
    public boolean showMenu(final ChooserView view) {
        final Context context = view.getContext();
        // checking whether the media still exists
        if (!FileActions.checkExists(context, file)) return true;

        AppDialog builder = AppDialog.create(context, file.getName());
        final List<String> labels = new ArrayList<>();
        final List<Callbacks> callbacks = new ArrayList<>();

        // Send is offered only in explorer mode. In other modes it is left out and every later
        // entry moves up one index, which the parallel lists absorb.
        final boolean exploreMode = view.getSelectionType() == SelectionMode.AS_EXPLORER;
        // Decompress is added only for files that FileUtils recognises as zip archives.
        final boolean zipFile = FileUtils.isZipFile(file);

        labels.add(context.getString(R.string.open));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                FileActions.openFile(context, file);
            }
        });

        if (exploreMode) {
            labels.add(context.getString(R.string.send));
            callbacks.add(new Callbacks() {
                @Override
                public void run() {
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(Uri.fromFile(file));

                    Intent intent = new Intent(context, ShipmentActivity.class);
                    intent.putParcelableArrayListExtra("uris-to-send", uris);
                    context.startActivity(intent);

                    // The current screen is closed after starting the send activity, but only when
                    // the context is a BaseActivity. Other contexts stay open.
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                }
            });
        }

        labels.add(context.getString(R.string.details));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                Drawable icon = ViewUtils.loadDrawableWithDefaultTint(context, R.drawable.ic_content_copy);
                FileActions.showDetails(context, file, icon);
            }
        });

        labels.add(context.getString(R.string.rename));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                // After a successful rename, the current folder is re-explored and given the new
                // name.
                FileActions.renameFile(context, file, new Callbacks.Consumer<String>() {
                    @Override
                    public void accept(String newName) {
                        view.exploreCurrent(newName);
                    }
                });
            }
        });

        if (zipFile) {
            labels.add(context.getString(R.string.decompress));
            callbacks.add(new Callbacks() {
                @Override
                public void run() {
                    FileArchiver archiver = new FileArchiver(context);
                    // Extracts into the zip's own parent folder, then re-explores with the names
                    // the archiver reports.
                    archiver.decompress(file, file.parentStorageFile(),
                            new Callbacks.Consumer<String[]>() {
                                @Override
                                public void accept(String[] newNames) {
                                    view.exploreCurrent(newNames);
                                }
                            });
                }
            });
        }

        labels.add(context.getString(R.string.remove));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                FileActions.deleteFile(context, file, new Callbacks() {
                    @Override
                    public void run() {
                        // A deleted file leaves no name to keep, so an empty array is passed when
                        // refreshing.
                        view.exploreCurrent(new String[0]);
                    }
                });
            }
        });

        // which indexes both lists, and it lines up only because each label was added together
        // with its callback.
        DialogHelper.showChoiceDialog(builder, labels,
                new Callbacks.Predicate<Integer>() {
                    @Override
                    public boolean test(Integer which) {
                        callbacks.get(which).run();
                        return true;
                    }
                });
        return true;
    }

}
