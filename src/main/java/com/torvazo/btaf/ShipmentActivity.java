/*
 * Runs a screen that offers one chosen file to nearby Bluetooth devices and lists each outgoing
 * transfer alongside saved past ones. BluetoothServer is started with the handler below and
 * reports back through numbered messages: the handler updates list rows found by their label,
 * saves ended rows to settings and re-reads the scan mode. Scan-mode broadcasts, the visibility
 * request result and file picks all lead to handleState, which starts or stops the server and sets
 * the status text and icon that the countdown view's dialog shows. Incoming requests go through
 * processRequest, which either shows the confirmation dialog or calls acceptShipment, and
 * acceptShipment sends the file on its own thread. The static silent and enabled flags on
 * BluetoothServer are raised while the screen is visible and lowered in onStop, and processRequest
 * throws if it runs while silent is false.
 */
package com.torvazo.btaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.adapter.JobAdapter;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.DeviceEntry;
import com.torvazo.btaf.items.IconResult;
import com.torvazo.btaf.items.PickerConfig;
import com.torvazo.btaf.items.PropertyBag;
import com.torvazo.btaf.items.StorageEntry;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.btaf.transfer.FileArchiver;
import com.torvazo.btaf.transfer.RequestDialog;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.bluetooth.ClientHandler;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.ui.SettingCommand;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.FileActions;
import com.torvazo.common.FileUtils;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.BitmapUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.UriUtils;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.Callbacks.BiConsumer;
import com.torvazo.common.chooser.Callbacks.Condition;
import com.torvazo.common.chooser.Callbacks.Consumer;
import com.torvazo.common.chooser.Callbacks.Predicate;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShipmentActivity extends BaseActivity {
    private ImageView cleanButton;
    private ImageView abortButton;
    private ImageView examineButton;
    private ImageView bluetoothButton;
    private ImageView fileImage;
    private LinearLayout bodyLayout;
    private TextView filePathView;
    private TextView infoView;
    private TextView countdownView;
    private LinearLayout filePathContainer;
    private RequestDialog requestDialog;
    private ListView shipmentList;
    private JobAdapter adapter;
    /**
     * Thumbnail of the file shown in the path bar. showFilePath recycles its drawable before it
     * loads a new one, so nothing else may keep using that drawable.
     */
    private IconResult filePreview;
    /**
     * Backing list that JobAdapter also holds, so every change here must be followed by
     * notifyDataSetChanged. Rows that still carry a label are live transfers; rows with a code
     * above zero are saved history.
     */
    private List<StorageEntry> shipments;
    private View emptyView;
    /**
     * statusDescription, statusTitle and statusIcon are set together by the show* methods and read
     * by the countdown view's dialog and by updateCountdownIcon.
     */
    private String statusDescription;
    private String statusTitle;
    private int statusIcon;
    private ImageLoader imageLoader;
    private BluetoothServer transferManager;
    private BroadcastReceiver stateReceiver;
    /**
     * Set in onDestroy so that handleState ignores scan-mode callbacks that arrive after the
     * activity is gone.
     */
    private boolean destroyed;
    /**
     * Chooses what the Bluetooth button does: when true it offers to turn Bluetooth off, otherwise
     * it asks for visibility again.
     */
    private boolean bluetoothSearching;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: {
                    // obj is the session label. A row whose label was already cleared is not found
                    // and is skipped.
                    StorageEntry shipment = findShipment((String) msg.obj);
                    if (shipment != null) {
                        shipment.setExtra(getString(R.string.sending));
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 6: {
                    String label = (String) msg.obj;
                    int progress = msg.arg1;

                    StorageEntry shipment = findShipment(label);
                    if (shipment != null) {
                        // Progress is capped at 100 and only moves forward, so repeated or late
                        // values cannot move the bar back. With the row at 40, a 35 changes
                        // nothing; a 120 is stored as 100 and the row is marked as finishing and
                        // selected.
                        if (progress > 100) {
                            progress = 100;
                        }
                        if (progress > shipment.getProgress()) {
                            shipment.setProgress(progress);
                            adapter.notifyDataSetChanged();
                        }

                        // This runs on every message that arrives once progress is at 100, so it
                        // may set the same text more than once.
                        if (shipment.getProgress() == 100) {
                            shipment.setExtra(getString(R.string.finishing));
                            shipment.setSelected(true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 7: {
                    String label = (String) msg.obj;

                    // The session is dropped from the server before the row is saved, so
                    // getSession and hasSession no longer find it.
                    transferManager.removeSession(label);
                    StorageEntry shipment = findShipment(label);
                    if (shipment != null) {
                        // A saved code above zero is what marks a row as finished history:
                        // hasSavedShipments, confirmCleanList and the item menu all test
                        // getCode() > 0.
                        int code = settings.insertShipment(shipment);
                        // With the label cleared, findShipment can no longer match this row, so
                        // later messages for the same label leave it alone.
                        shipment.setLabel(null);
                        shipment.setCode(code);
                        shipment.setSelected(false);
                        // Any end below 100 counts as stopped. A transfer that ends at 73 gets the
                        // stopped text and a toast with its name; one that ends at 100 gets the
                        // finished text.
                        if (shipment.getProgress() < 100) {
                            shipment.setExtra(getString(R.string.shipment_stopped));
                        } else {
                            shipment.setExtra(getString(R.string.shipment_finished));
                        }
                        adapter.notifyDataSetChanged();
                        if (shipment.getProgress() < 100) {
                            String message = getString(R.string.shipment_stopped) + ": " + shipment.getDetail();
                            AppUtils.showToast(ShipmentActivity.this, message);
                        }
                        // Re-enables clean now that this row carries the code that settings
                        // returned.
                        setCleanEnabled(true);
                    }
                    break;
                }
                case 8: {
                    setAbortEnabled(false);
                    break;
                }
                case 4: {
                    // A new connection. Its request is handled here only while silent is true;
                    // otherwise nothing more happens for it in this case.
                    ClientHandler session = (ClientHandler) msg.obj;
                    session.setConnected(true);
                    if (BluetoothServer.silent) {
                        processRequest(session, false);
                    }
                    break;
                }
                case 3: {
                    break;
                }
                case 2: {
                    // Only while silent is set, the user is offered to turn Bluetooth off and
                    // retry; accepting turns it off and asks for visibility again after 3000 ms.
                    if (BluetoothServer.silent) {
                        DialogHelper.showActionDialog(
                            AppDialog.createWithMessage(
                                ShipmentActivity.this,
                                getString(R.string.server_blocked),
                                getString(R.string.server_busy_turn_off_bluetooth)
                            ),
                            new Condition() {
                                @Override
                                public boolean check() {
                                    turnOffBluetooth();

                                    // solicitar nuevamente visibilidad tras una pausa
                                    AppUtils.showToast(ShipmentActivity.this, getString(R.string.retrying_connection));
                                    // java.util.Timer runs its task on its own background thread,
                                    // so the visibility request, which starts an activity, is sent
                                    // back to the UI thread.
                                    final Timer retryTimer = new Timer();
                                    retryTimer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                // One retry only: the timer's thread ends with it.
                                                retryTimer.cancel();
                                                runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            requestBluetoothVisibility();
                                                        }
                                                    }
                                                );
                                            }
                                        }, 3000
                                    );
                                    return true;
                                }
                            }
                        );
                    }
                    break;
                }
                case 1: {
                    refreshState();
                    break;
                }
                default:
                    // Any code without a case throws on the UI thread, so the server and this
                    // switch must agree on the codes.
                    throw new IllegalArgumentException("Petición desconocida");
            }
        }
    };

    /**
     * Handles local broadcasts sent with the action name registered in onStart. The command is
     * read from the int extra "action-id". An unknown code gives null and is ignored, and only the
     * visibility timeout command does anything.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SettingCommand key = SettingCommand.fromCode(intent.getIntExtra("action-id", 0));
            if (key != null) {
                switch (key) {
                    case SET_VISIBILITY_TIMEOUT: {
                        // Remaining visible time in seconds, read from the command's first key
                        // name; a missing extra reads as 0 and clears the countdown.
                        final int timeout = intent.getIntExtra(key.keys[0], 0);
                        // The text is updated through post, so it runs after the current callback
                        // on the view's thread.
                        countdownView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (timeout > 0) {
                                        // Shows minutes and seconds and drops whole hours. For
                                        // example, 3725 gives 3725 % 3600 = 125, so 2 minutes, and
                                        // 3725 % 60 = 5 seconds, which is shown as "2:05".
                                        int min = timeout % 3600 / 60;
                                        int sec = timeout % 60;
                                        countdownView.setText(String.format("%d:%02d", min, sec));
                                        // While the countdown takes up space, the path is cut at
                                        // its start so the file name at the end stays visible.
                                        // Once the countdown is cleared, the marquee scroll comes
                                        // back.
                                        filePathView.setEllipsize(TextUtils.TruncateAt.START);
                                    } else {
                                        countdownView.setText("");
                                        filePathView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    }
                                }
                            }
                        );
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    private static final String logTag = ShipmentActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the server is bound first, the list and adapter exist before
        // anything is loaded, and the request dialog exists before handleLaunchIntent and the
        // resume loop, which may show it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shipment_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Passing the handler is how server events reach this screen. The same manager object is
        // used for all session lookups.
        transferManager = BluetoothServer.init(this, handler);
        // Raised before the session loop at the end of onCreate, because processRequest throws
        // while silent is false.
        BluetoothServer.silent = true;
        adContainer = findViewById(R.id.adContainer);
        filePathContainer = findViewById(R.id.linearLayoutFilePath);
        cleanButton = findViewById(R.id.imageViewRecycle);
        abortButton = findViewById(R.id.imageViewBlock);
        examineButton = findViewById(R.id.imageViewExamine);
        bluetoothButton = findViewById(R.id.imageViewBluetooth);
        fileImage = findViewById(R.id.imageViewFile);
        bodyLayout = findViewById(R.id.linearLayoutBody);
        filePathView = findViewById(R.id.textViewFilePath);
        infoView = findViewById(R.id.textViewInfo);
        countdownView = findViewById(R.id.textViewCountdown);
        shipmentList = findViewById(R.id.listViewShipments);
        emptyView = ViewUtils.createEmptyListView(this, getString(R.string.empty_list));
        // The adapter receives this same list, so rows added here or removed later show up once
        // notifyDataSetChanged is called.
        shipments = new ArrayList<>();

        ThumbnailCache cache = ChooserUtils.createThumbCache(this);
        imageLoader = new ImageLoader(this, cache);
        adapter = new JobAdapter(this, shipments, imageLoader);

        shipmentList.setAdapter(adapter);
        shipmentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setLongClickCopy(cleanButton, getString(R.string.clean_list));
        setLongClickCopy(abortButton, getString(R.string.abort_shipments));
        setLongClickCopy(examineButton, getString(R.string.select_files));
        setLongClickCopy(bluetoothButton, getString(R.string.switch_bluetooth));

        cleanButton.setOnClickListener(
            new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    confirmCleanList();
                }
            }
        );

        // Abort is greyed out first, and then every session is disconnected. What happens to each
        // row after that arrives later through handler messages.
        abortButton.setOnClickListener(
            new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    DialogHelper.showActionDialog(
                        AppDialog.createWithMessage(
                            v.getContext(),
                            getString(R.string.abort_shipments),
                            getString(R.string.sure_to_abort_current_shipments)
                        ),
                        new Condition() {
                            @Override
                            public boolean check() {
                                setAbortEnabled(false);
                                transferManager.disconnectAll();
                                return true;
                            }
                        }
                    );
                }
            }
        );

        examineButton.setOnClickListener(
            new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickFile();
                }
            }
        );

        bluetoothButton.setOnClickListener(
            new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // bluetoothSearching comes from the last setBluetoothSearching call, which the
                    // state-display methods make.
                    if (bluetoothSearching) {
                        DialogHelper.showActionDialog(
                            AppDialog.createWithMessage(
                                v.getContext(),
                                getString(R.string.close_bluetooth),
                                getString(R.string.sure_to_close_bluetooth)
                            ),
                            new Condition() {
                                @Override
                                public boolean check() {
                                    turnOffBluetooth();
                                    return true;
                                }
                            }
                        );
                    } else {
                        requestBluetoothVisibility();
                    }
                }
            }
        );

        shipmentList.setOnItemClickListener(
            new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    StorageEntry entry = adapter.getItem(position);
                    showShipmentMenu(entry);
                }
            }
        );

        shipmentList.setOnScrollListener(
            new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int state) {
                    // Image loading is held back while the user drags or flings. It resumes once
                    // scrolling settles, and the list is redrawn so that skipped thumbnails load.
                    if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || state == OnScrollListener.SCROLL_STATE_FLING) {
                        imageLoader.setSuspended(true);
                    } else {
                        imageLoader.setSuspended(false);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            }
        );

        countdownView.setOnClickListener(
            new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    DialogHelper.showDialog(
                        AppDialog.createWithIconRes(
                            v.getContext(),
                            statusTitle,
                            statusDescription,
                            statusIcon
                        ),
                        true,
                        null
                    );
                }
            }
        );

        countdownView.setText("");
        // A TextView only runs its marquee while it is selected, so this is needed for the MARQUEE
        // ellipsize to scroll.
        filePathView.setSelected(true);
        filePathView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The path bar stays hidden until showFilePath gets a path that is not null.
        filePathContainer.setVisibility(View.GONE);

        Intent intent = new Intent(this, BluetoothServerService.class);
        startService(intent);
        // Only the new scan mode is passed on. The receiver is kept so that onDestroy can
        // unregister it.
        stateReceiver = BluetoothHelper.registerScanModeReceiver(
            this,
            new BiConsumer<Integer, Integer>() {
                @Override
                public void accept(Integer old, Integer current) {
                    handleState(current);
                }
            }
        );

        createRequestDialog();
        handleLaunchIntent();
        // Pending sessions are added before saved history, so live rows come first in the list.
        loadShipments();
        loadSavedShipments();
        updateEmptyView();

        // retomar las sesiones que ya estaban activas
        for (ClientHandler session : transferManager.getActiveSessions()) {
            // Sessions that were already active are shown again with recovery set, which skips the
            // vibration and sound in processRequest.
            session.cancelNotification();
            processRequest(session, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is the file chooser started by pickFile; code 11 is the visibility request sent
        // by requestBluetoothVisibility.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                StorageFile[] files = getUris(data);
                // The folder the chooser ended in is saved, so that the next pickFile opens there.
                String path = data.getStringExtra("chooser-current");
                if (path != null) {
                    prefs.setCurrentPath(path);
                    prefs.commit();
                }
                handleSelectedFiles(files);
            } else {
                AppUtils.showToast(this, getString(R.string.operation_canceled));
            }
        } else if (requestCode == 11) {
            // The discoverable request reports the granted duration as its result code, which is
            // checked against the 300 seconds asked for in requestBluetoothVisibility. Any other
            // result is shown as a refusal.
            if (resultCode == 300)
                handleState(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            else
                AppUtils.showToast(this, getString(R.string.accept_bluetooth_connection_to_send));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister call in onStop, so a pause and resume keep one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter("btaf-shipment-activity-receiver"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothServer.silent = true;
        // enabled and silent are static flags read by the server, so they are raised here and
        // lowered in onStop to mirror whether this screen is visible.
        BluetoothServer.enabled = true;
        // Reverses the pause set in onPause and redraws the rows. refreshState then re-reads the
        // scan mode, which may have changed while the screen was hidden.
        imageLoader.setPaused(false);
        adapter.notifyDataSetChanged();
        refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.setPaused(true);
    }

    @Override
    protected void onStop() {
        BluetoothServer.silent = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        BluetoothServer.enabled = false;
        // The local receiver is unregistered at this point, so no more countdown updates can
        // arrive; the countdown is cleared and the path goes back to the marquee.
        countdownView.setText("");
        filePathView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader.release();
        // requestDialog is created in createRequestDialog during onCreate, so it exists by the time
        // onDestroy runs.
        requestDialog.release();
        // Set after the release calls, so any handleState call after this returns without touching
        // views.
        destroyed = true;
        BluetoothHelper.unregisterReceiver(this, stateReceiver);
    }

    private void createRequestDialog() {
        // Both callbacks look the session up again by device address, because it may have ended
        // while the dialog was open. Accepting a session that is gone shows a lost-connection
        // toast, while rejecting one is silently ignored.
        requestDialog = new RequestDialog(
            this,
            getString(R.string.shipment_requests),
            getString(R.string.send),
            null,
            new Consumer<PropertyBag>() {
                @Override
                public void accept(PropertyBag entry) {
                    String address = (String) entry.get("device-address");
                    ClientHandler session = transferManager.getSession(address);
                    if (session != null) {
                        acceptShipment(session);
                    } else {
                        String name = (String) entry.get("device-name");
                        String msg = getString(R.string.lost_connection) + " (" + name + ")";
                        AppUtils.showToast(ShipmentActivity.this, msg);
                    }
                }
            },
            new Consumer<PropertyBag>() {
                @Override
                public void accept(PropertyBag entry) {
                    String address = (String) entry.get("device-address");
                    ClientHandler session = transferManager.getSession(address);
                    if (session != null) {
                        rejectShipment(session);
                    }
                }
            }
        );
    }

    private void handleLaunchIntent() {
        // The shared file is stored statically on BluetoothServer, so a file chosen in an earlier
        // instance of this screen is shown again.
        StorageFile shared = BluetoothServer.getSharedFile();
        if (shared != null) {
            showFilePath(shared.getAbsolutePath());
        }
        // URIs passed in the intent take priority. The chooser opens on its own only when there
        // are no URIs, no file is already shared and the automatic review setting is true.
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("uris-to-send");
        if (uris != null && !uris.isEmpty()) {
            handleSharedUris(uris);
        } else if (shared == null && settings.getConfig(SettingKey.AUTOMATIC_FILE_REVIEW.key).getBoolOrDefault(false)) {
            pickFile();
        }

        // A device address in the intent whose session no longer exists is only reported with a
        // toast.
        String address = getIntent().getStringExtra("device-address");
        if (address != null && !transferManager.hasSession(address)) {
            String name = getIntent().getStringExtra("device-name");
            String msg = getString(R.string.lost_connection) + " (" + name + ")";
            AppUtils.showToast(this, msg);
        }
    }

    private void loadShipments() {
        List<StorageEntry> active = transferManager.getPendingSessions();
        // Abort is offered only while pending sessions exist.
        setAbortEnabled(!active.isEmpty());
        addShipments(active);
    }

    private void loadSavedShipments() {
        List<StorageEntry> savedList = settings.getShipments();
        addShipments(savedList);
    }

    /**
     * Appends rows and refreshes the clean button. Callers run updateEmptyView themselves when it
     * is needed.
     */
    private void addShipments(List<StorageEntry> additions) {
        shipments.addAll(additions);
        adapter.notifyDataSetChanged();
        // hasSavedShipments reports saved rows (code above zero), which is what
        // clean can remove.
        setCleanEnabled(hasSavedShipments());
    }

    private void updateEmptyView() {
        try {
            // The tag "isEmpty" marks that the empty view has been swapped in, so it is only added
            // once. Once rows exist the list goes back in. Adding a view that already has a parent
            // throws IllegalStateException, which the catch absorbs when the list is already in
            // place.
            if (bodyLayout.getTag() == null && shipments.isEmpty()) {
                bodyLayout.removeView(shipmentList);
                bodyLayout.addView(emptyView);
                bodyLayout.setTag("isEmpty");
            } else if (!shipments.isEmpty()) {
                bodyLayout.removeView(emptyView);
                bodyLayout.addView(shipmentList);
                bodyLayout.setTag(null);
            }
        } catch (IllegalStateException ignore) {}
    }

    private void pickFile() {
        String path = prefs.getCurrentPath();
        // Request code 10 routes the chooser's answer to onActivityResult.
        PickerConfig request = PickerConfig.ofFiles().setSubtitle("").setInitialPath(path);
        ChooserUtils.startChooser(this, request, 10);
    }

    private void handleSelectedFiles(StorageFile[] files) {
        // A null or empty selection does nothing.
        if (files == null || files.length == 0) {
            return;
        }
        FileActions.readFiles(this, files,
            new Consumer<StorageFile[]>() {
                @Override
                public void accept(StorageFile[] readables) {
                    if (readables.length == 0) {
                        Logger.warn(logTag, "Empty files list to select");
                    } else if (readables.length == 1 && readables[0].isFile()) {
                        StorageFile file = readables[0];
                        handleSelectedFile(file);
                    } else {
                        FileArchiver archiver = new FileArchiver(ShipmentActivity.this);
                        StorageFile out = new StorageFile(ChooserUtils.ensureTempDir(), "btaf-package-" + System.currentTimeMillis() + ".zip");
                        archiver.compress(readables, out, new Consumer<StorageFile>() {
                            @Override
                            public void accept(StorageFile file) {
                                handleSelectedFile(file);
                            }
                        });
                    }
                }
            }
        );
    }

    private void handleSharedUris(ArrayList<Uri> uris) {
        List<StorageFile> filtered = new ArrayList<>();
        StorageFile file;
        for (int i = 0; i < uris.size(); i++) {
            // URIs that do not resolve to a file are dropped. If every URI is dropped,
            // handleSelectedFiles gets an empty array and returns.
            file = UriUtils.getFileFromUri(this, uris.get(i));
            if (file != null) {
                filtered.add(file);
            }
        }
        StorageFile[] files = filtered.toArray(new StorageFile[filtered.size()]);
        handleSelectedFiles(files);
    }

    private void handleSelectedFile(StorageFile file) {
        // The checks run in order and stop at the first failure, so a missing file is never tested
        // for readability or size.
        if (FileActions.checkExists(this, file) &&
            FileActions.checkReadable(this, file) &&
            FileActions.checkNotEmpty(this, file)) {
            showFilePath(file.getAbsolutePath());
            // Stored statically on the server, where handleState and handleLaunchIntent read it
            // back.
            BluetoothServer.setSharedFile(file);
            // When the device is visible, the server is started if it is not already running;
            // otherwise the status is refreshed. When it is not visible, visibility is requested,
            // and its answer comes back through onActivityResult with code 11.
            if (BluetoothHelper.isVisible()) {
                if (!transferManager.isServerRunning()) {
                    startShipping();
                } else {
                    refreshState();
                }
            } else {
                requestBluetoothVisibility();
            }
        }
    }

    private void showFilePath(String path) {
        // A null path hides the path bar and clears the image.
        filePathContainer.setVisibility(path != null ? View.VISIBLE : View.GONE);
        filePathView.setText(path);
        // The old thumbnail is only recycled if it was loaded. It is then set to null so it cannot
        // be recycled twice.
        if (filePreview != null && filePreview.isLoaded()) {
            BitmapUtils.recycleDrawable(filePreview.getIcon());
            filePreview = null;
        }
        if (path != null) {
            ItemType type = FileUtils.getFileCategoryOf(new StorageFile(path));
            filePreview = ChooserUtils.loadThumbnail(this, path);
            // A video with a loaded thumbnail shows that thumbnail as the background, with a play
            // overlay on top. Any other file, or a video with no thumbnail, shows the icon from
            // loadThumbnail directly.
            if (type == ItemType.VIDEO && filePreview.isLoaded()) {
                AppUtils.setBackgroundCompat(fileImage, filePreview.getIcon());
                fileImage.setImageResource(R.drawable.ic_video_overlap);
            } else {
                AppUtils.setBackgroundCompat(fileImage, null);
                fileImage.setImageDrawable(filePreview.getIcon());
            }
        } else {
            AppUtils.setBackgroundCompat(fileImage, null);
            fileImage.setImageResource(0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Transferencia

    private void requestBluetoothVisibility() {
        // Clearing the unavailable flag lets the next discoverable state start the server instead
        // of showing the blocked status.
        transferManager.setUnavailable(false);
        // Asks for 300 seconds of visibility under request code 11. onActivityResult checks for
        // the same 300.
        BluetoothHelper.requestVisibility(this, 300, 11);
    }

    private void startShipping() {
        // The button is greyed out until the next state update calls setBluetoothSearching.
        resetBluetoothIndicator();
        transferManager.startServer();
    }

    private void stopShipping() {
        transferManager.stopServer();
    }

    private void turnOffBluetooth() {
        resetBluetoothIndicator();
        BluetoothHelper.turnOff();
        // The screen is updated right away with SCAN_MODE_NONE, which stops the server and shows
        // the disabled status without waiting for the broadcast.
        handleState(BluetoothAdapter.SCAN_MODE_NONE);
    }

    private void refreshState() {
        handleState(BluetoothHelper.getScanMode());
    }

    private void handleState(int scanMode) {
        // Called from the scan-mode receiver, onActivityResult, refreshState and turnOffBluetooth.
        if (!destroyed) {
            // el archivo compartido pudo borrarse mientras tanto
            StorageFile shared = BluetoothServer.getSharedFile();
            // If the shared file has disappeared, it is cleared from the server and from the path
            // bar before the status is chosen.
            if (shared != null && !shared.exists()) {
                BluetoothServer.setSharedFile(null);
                showFilePath(null);
                AppUtils.showToast(this, getString(R.string.file_not_found) + ": " + shared.toString());
            }
            // When discoverable, the checks go in order: blocked, then server not running (start
            // it), then no file, then waiting. For example, a running server with no shared file
            // shows the file-not-selected status and leaves the button in searching mode.
            if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                if (transferManager.isUnavailable()) {
                    showServerBlocked();
                } else if (!transferManager.isServerRunning()) {
                    startShipping();
                } else if (BluetoothServer.getSharedFile() == null) {
                    showFileNotSelected();
                } else {
                    showWaitingDownloads();
                }
            } else if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                // Connectable but not discoverable only changes the status. The server is neither
                // started nor stopped here.
                showNotVisible();
            } else {
                // Any other mode, such as SCAN_MODE_NONE, stops the server.
                stopShipping();
                showBluetoothDisabled();
            }
        }
    }

    private void updateCountdownIcon() {
        // On large screens the status icon sits on the left of the countdown; otherwise it sits on
        // the right.
        if (largeScreen) {
            countdownView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
        } else {
            countdownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
        }
    }

    private void showServerBlocked() {
        setInfoText(getString(R.string.server_blocked));
        statusIcon = R.drawable.disable_antenna;
        statusTitle = getString(R.string.server_blocked);
        statusDescription = getString(R.string.server_blocked_try_again);
        updateCountdownIcon();
        // Not searching, so a button press requests visibility again.
        setBluetoothSearching(false);
    }

    private void showFileNotSelected() {
        setInfoText(getString(R.string.file_not_selected));
        statusIcon = R.drawable.disable_antenna;
        statusTitle = getString(R.string.file_not_selected);
        statusDescription = getString(R.string.file_not_selected_description);
        updateCountdownIcon();
        // Still counted as searching, because the device is visible and the server is running even
        // though there is no file to offer.
        setBluetoothSearching(true);
    }

    private void showWaitingDownloads() {
        setInfoText(getString(R.string.waiting_downloads));
        statusIcon = R.drawable.enable_antenna;
        statusTitle = getString(R.string.bluetooth_enabled_and_visible);
        statusDescription = getString(R.string.bluetooth_enabled_and_visible_description);
        updateCountdownIcon();
        setBluetoothSearching(true);
    }

    private void showNotVisible() {
        setInfoText(getString(R.string.bluetooth_enabled_but_not_visible));
        statusIcon = R.drawable.warning_antenna;
        statusTitle = getString(R.string.bluetooth_no_visible);
        statusDescription = getString(R.string.bluetooth_enabled_but_not_visible_description);
        updateCountdownIcon();
        // Not searching, so a button press asks for visibility again.
        setBluetoothSearching(false);
    }

    private void showBluetoothDisabled() {
        setInfoText(getString(R.string.bluetooth_disabled));
        statusIcon = R.drawable.disable_antenna;
        statusTitle = getString(R.string.bluetooth_disabled);
        statusDescription = getString(R.string.bluetooth_disabled_description);
        updateCountdownIcon();
        setBluetoothSearching(false);
    }

    // ------------------------------------------------------------------------------------------
    // Operaciones de lista de shipments

    private void confirmCleanList() {
        DialogHelper.showActionDialog(
            AppDialog.createWithMessage(
                this,
                getString(R.string.clean_list),
                getString(R.string.sure_to_delete_shipments)
            ),
            new Condition() {
                @Override
                public boolean check() {
                    // Every saved shipment is deleted from settings, but only rows with a code
                    // above zero leave the list, so live transfers stay.
                    settings.deleteAllShipments();
                    List<StorageEntry> copies = new ArrayList<>();
                    for (StorageEntry shipment : shipments) {
                        if (shipment.getCode() > 0) {
                            copies.add(shipment);
                        }
                    }
                    // Matches are collected first and removed afterwards, because removing during
                    // the for-each loop would throw ConcurrentModificationException.
                    shipments.removeAll(copies);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                    setCleanEnabled(hasSavedShipments());
                    return true;
                }
            }
        );
    }

    // ------------------------------------------------------------------------------------------
    // Menú de opciones de un shipment

    private void showShipmentMenu(final StorageEntry entry) {
        // options and tasks are filled in the same order, so the index the user picks selects the
        // matching task.
        List<String> options = new ArrayList<>();
        final List<Callbacks> tasks = new ArrayList<>();
        // A saved row offers removal from the list; a live row offers to cancel the transfer.
        boolean saved = entry.getCode() > 0;
        options.add(getString(R.string.open));
        tasks.add(
            new Callbacks() {
                @Override
                public void run() {
                    // The row's description is used as the file path.
                    StorageFile source = new StorageFile(entry.getDescription());
                    FileUtils.openFileAuto(ShipmentActivity.this, source, -1);
                }
            }
        );

        options.add(getString(R.string.details));
        tasks.add(
            new Callbacks() {
                @Override
                public void run() {
                    DialogHelper.showItemListDialog(
                        AppDialog.create(ShipmentActivity.this, getString(R.string.details)),
                        buildDetails(entry), true, null
                    );
                }
            }
        );

        options.add(getString(saved ? R.string.remove_from_list : R.string.cancel_shipment));
        final boolean fromList = saved;
        tasks.add(
            new Callbacks() {
                @Override
                public void run() {
                    removeShipment(entry, fromList);
                }
            }
        );

        DialogHelper.showChoiceDialog(
            AppDialog.create(this, entry.getDetail()),
            options,
            new Predicate<Integer>() {
                @Override
                public boolean test(Integer itemNo) {
                    // itemNo is the position in options, which is also the position of the
                    // matching task in tasks.
                    tasks.get(itemNo).run();
                    return true;
                }
            }
        );
    }

    private List<ListItem> buildDetails(StorageEntry entry) {
        List<ListItem> details = new ArrayList<>();
        StorageFile file = new StorageFile(entry.getDescription());
        boolean available = false;
        String value;

        // Rows come in this order: name, size (only if the file exists), device, departure date,
        // state and availability.
        details.add(new ListItem(getString(R.string.name), entry.getDetail()));
        if (file.exists()) {
            available = true;
            value = FileUtils.formatSize(file.length(), null, 3);
            details.add(new ListItem(getString(R.string.size), value));
        }
        DeviceEntry source = entry.getSource();
        String title = getString(R.string.device);
        value = DeviceFormatter.formatEntryName(this, source);
        Drawable icon = AppUtils.getDrawableCompat(this, DeviceFormatter.getEntryIconRes(source));
        details.add(new ListItem(title, value, icon));

        title = getString(R.string.departure_date);
        value = entry.getValue();
        details.add(new ListItem(title, value));

        title = getString(R.string.state);
        value = entry.getExtra();
        details.add(new ListItem(title, value));

        title = getString(R.string.availability);
        // Availability shows the path only when the file existed at the time of the size check.
        value = available ? file.getAbsolutePath() : getString(R.string.not_available);
        details.add(new ListItem(title, value));
        return details;
    }

    private void removeShipment(StorageEntry entry, boolean fromList) {
        // Saved rows are deleted by code from settings and then from the list.
        if (fromList) {
            settings.deleteShipment(entry.getCode());
            shipments.remove(entry);
            adapter.notifyDataSetChanged();
            updateEmptyView();
            setCleanEnabled(hasSavedShipments());
        } else {
            // A live row is only cancelled through its session, found by label. The row stays as
            // it is until the handler gets a message for that label.
            ClientHandler session = transferManager.getSession(entry.getLabel());
            if (session != null) {
                session.cancel();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Operaciones de un shipment

    private void processRequest(ClientHandler session, boolean recovery) {
        // Solo se procesan peticiones con la actividad en primer plano
        if(!BluetoothServer.silent) {
            // Callers must keep silent true. onCreate and the handler's connection case both make
            // sure of this first.
            throw new IllegalStateException("The user is outside " + logTag);
        }
        // With confirmation on, a dialog waits for the user; with it off, the shipment is accepted
        // at once.
        TypedValue2 confirm = settings.getConfig(SettingKey.CONFIRM_SHIPMENT.key);
        if (confirm.getBoolOrDefault(false)) {
            // Vibration and sound are played only for new requests, not for those recovered in
            // onCreate.
            if (!recovery) {
                TypedValue2 vibrate = settings.getConfig(SettingKey.VIBRATION.key);
                TypedValue2 sound = settings.getConfig(SettingKey.SOUND.key);
                if (vibrate.getBoolOrDefault(false)) {
                    AppUtils.vibratePattern(this, -1);
                }
                if (sound.getBoolOrDefault(false)) {
                    Uri uri = UriUtils.parseUri(settings.getConfig(SettingKey.NOTIFICATION_TONE.key).getTextOrDefault(null));
                    AppUtils.playRingtone(this, uri);
                }
            }
            // Keeps the part after the first space; for example, "X 14:05" becomes "14:05". If
            // there is no second part the exception is caught and the full value is kept.
            String time = session.getConnectedTime();
            try {
                time = session.getConnectedTime().split(" ")[1];
            } catch (Exception ignore) {
            }
            String title = session.getFile().getName();
            String detail = session.getDeviceName() + " - " + time;
            IconResult image = ChooserUtils.loadThumbnail(this, session.getFile().getAbsolutePath());
            PropertyBag properties = new PropertyBag(title, detail, image);
            // These keys are what the dialog's accept and reject callbacks read back.
            properties.put("device-address", session.getDeviceAddress());
            properties.put("device-name", session.getDeviceName());
            requestDialog.show(properties);
        } else {
            acceptShipment(session);
        }
    }

    private void acceptShipment(final ClientHandler session) {
        // The row is added at the top and abort is enabled before sending starts, so that progress
        // messages find the row by its label.
        session.setConnected(false);
        StorageEntry shipment = session.toInfo();
        shipments.add(0, shipment);
        adapter.notifyDataSetChanged();
        updateEmptyView();
        setAbortEnabled(true);
        // sendFile runs on a new thread, away from the UI thread. A failure is logged and the
        // session is cancelled; progress and the end result come back through the handler.
        Thread task = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        session.sendFile();
                    } catch (Exception e) {
                        Logger.error(logTag, "writeFile exception", e);
                        session.cancel();
                    }
                }
            }
        );
        task.start();
    }

    private void rejectShipment(ClientHandler session) {
        // Cancels a request the user declined.
        session.setConnected(false);
        session.cancel();
    }

    private StorageEntry findShipment(String id) {
        for (StorageEntry shipment : shipments) {
            // Rows whose label is null, which includes saved rows, never match. The first match in
            // list order is returned.
            if (shipment.getLabel() != null && shipment.getLabel().equals(id)) {
                return shipment;
            }
        }
        return null;
    }

    private boolean hasSavedShipments() {
        for (StorageEntry shipment : shipments) {
            // A code above zero marks a saved row. This decides whether clean is enabled.
            if (shipment.getCode() > 0) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Ayudas varias

    private void setBluetoothSearching(boolean searching) {
        // Sets the Bluetooth button state: searching shows the active
        // icon and colour, otherwise the icon follows whether Bluetooth is on.
        bluetoothSearching = searching;
        int resource;
        if (searching) {
            resource = R.drawable.ic_bluetooth_searching;
        } else if (BluetoothHelper.isBluetoothOn()) {
            resource = R.drawable.ic_bluetooth;
        } else {
            resource = R.drawable.ic_bluetooth_disabled;
        }
        bluetoothButton.setImageResource(resource);
        // The searching state uses a fixed yellow-green tint; the other states use the header icon
        // tint.
        resource = searching ? R.color.yellow_green : ViewUtils.getTintHeaderIconRes(this);
        bluetoothButton.setColorFilter(AppUtils.getColorCompat(this, resource));
        // Re-enables the button that resetBluetoothIndicator greyed out.
        ViewUtils.setEnabledWithAlpha(bluetoothButton, true);
    }

    private void resetBluetoothIndicator() {
        // Shows the plain icon greyed out while the server changes state, until
        // setBluetoothSearching runs again.
        bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
        bluetoothButton.setColorFilter(AppUtils.getColorCompat(this, ViewUtils.getTintHeaderIconRes(this)));
        ViewUtils.setEnabledWithAlpha(bluetoothButton, false);
    }

    private void setCleanEnabled(boolean active) {
        ViewUtils.setEnabledWithAlpha(cleanButton, active);
    }

    private void setAbortEnabled(boolean active) {
        ViewUtils.setEnabledWithAlpha(abortButton, active);
    }

    private void setInfoText(String text) {
        infoView.setText(text);
    }
}
