/*
 * Runs the download screen: it lists incoming Bluetooth file transfers, lets the user accept,
 * open, inspect or remove them, and runs two kinds of device search that feed them. A CORE search
 * walks the bonded devices and then a timed scan, connecting to each supported device that is not
 * blocked so it can offer a file. A LOOPER search shows a dialog that lists found devices for the
 * user to connect, pair or unpair. BluetoothConnectionManager reports each transfer through the
 * handler, and the static screenInFront flag decides whether a request is shown now or kept for
 * onResume. startDiscovery must set discoveryType before runDiscovery, handleFoundDevice,
 * connectDevice or the DiscoveryTask listener read it.
 */
package com.torvazo.btaf;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.adapter.DeviceAdapter;
import com.torvazo.btaf.adapter.TransferAdapter;
import com.torvazo.btaf.types.DiscoveryListener;
import com.torvazo.btaf.config.DiscoveryType;
import com.torvazo.btaf.types.SearchState;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.ActionItem;
import com.torvazo.btaf.items.DeviceEntry;
import com.torvazo.btaf.items.IconResult;
import com.torvazo.btaf.items.PropertyBag;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.btaf.transfer.DiscoveryTask;
import com.torvazo.btaf.transfer.RequestDialog;
import com.torvazo.btaf.transfer.bluetooth.BluetoothConnectionManager;
import com.torvazo.btaf.transfer.bluetooth.FileReceiver;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.FileUtils;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.UriUtils;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ThumbnailCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The activity to show and manage downloads
 */
public class DownloadActivity extends BaseActivity {

    private static final String TAG = DownloadActivity.class.getName();

    /**
     * Rows of the download list, newest first, because startDownload inserts at index 0. While a
     * transfer runs, the item's label holds the sender's address. Once message 4 saves it, the
     * label is cleared and the code holds the settings id, so code > 0 marks a saved item
     * throughout this class.
     */
    private List<ActionItem> downloads;
    private LinearLayout bodyLayout;
    private TextView statusText;
    private TextView dialogText;
    private ImageView looperDiscoveryButton;
    private ImageView clearButton;
    private ImageView coreDiscoveryButton;
    private ImageView dialogIcon;
    private ImageView countdownIcon;
    private ImageView connectingIcon;
    private ListView downloadListView;
    private TransferAdapter downloadAdapter;
    /**
     * Entries of the search dialog list. It is filled only by LOOPER searches, and an entry is
     * added only if devices.contains does not already find it.
     */
    private List<DeviceEntry> devices;
    private DeviceAdapter deviceAdapter;
    private Button refreshButton;
    private View emptyView;
    private AppDialog searchDialog;
    private RequestDialog requestDialog;
    /**
     * Stays null until the first startDiscovery, and the found-device receiver and stopDiscovery
     * both check for that. The other methods that read it are only reached after a search has
     * started.
     */
    private DiscoveryType discoveryType;
    /**
     * Set by stopDeviceSearch and reset by showSearchDialog, so the dialog's cancel and back
     * actions stop the search only once per showing.
     */
    private boolean searchCancelled;
    private BluetoothConnectionManager btClient;
    private ImageLoader imageLoader;
    /**
     * True only while connectNextDevice walks the bonded devices. Clearing it (startDiscovery,
     * finishDiscovery, stopDiscovery) makes the next posted step of the walk do nothing.
     */
    private boolean iteratingDevices;
    /**
     * Written only through setSearchState. It is read by the looper button click and by
     * setLooperEnabled to pick the button icon.
     */
    private SearchState searchState;
    private DiscoveryTask discoveryTask;
    private BroadcastReceiver scanModeReceiver;
    private BroadcastReceiver foundReceiver;
    private BroadcastReceiver bondStateReceiver;
    /**
     * Set by each incoming request (message 1) and reset by startDiscovery. When a CORE timed scan
     * ends with it still false, a nothing-to-download toast is shown.
     */
    private boolean hasNewDownload;
    /**
     * Receivers whose request arrived while screenInFront was false. onResume shows only those the
     * manager still lists as active clients, then empties the list.
     */
    private final List<FileReceiver> missedRequests = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            String address;
            switch (msg.what) {
                case 1:
                    hasNewDownload = true;
                    FileReceiver receiver = (FileReceiver) msg.obj;
                    receiver.setActive(true);
                    // The receiver is marked active even when screenInFront is off; in that case the
                    // request is kept and shown by onResume, or by the loop over getActiveClients
                    // in onCreate when the screen is recreated.
                    if (BluetoothConnectionManager.screenInFront) {
                        onDownloadRequested(receiver);
                    } else {
                        missedRequests.add(receiver);
                    }
                    break;
                case 2:
                    address = (String) msg.obj;
                    // Matches the address against the label of running items, so messages for a
                    // transfer that was never started or is already saved find nothing and are
                    // ignored.
                    ActionItem action = findDownloadByAddress(address);
                    if (action != null) {
                        action.setValue(getString(R.string.downloading));
                        downloadAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    address = (String) msg.obj;
                    int progress = msg.arg1;
                    action = findDownloadByAddress(address);
                    if (action != null) {
                        // For example, an arg1 of 120 becomes 100, which the item's progress bar
                        // can show.
                        if (progress > 100) {
                            progress = 100;// prevent bounds overflow
                        }
                        // Progress only moves forward: a late or repeated message with a lower
                        // value than the stored progress is ignored, so the bar never jumps back.
                        if (progress > action.getProgress()) {
                            action.setProgress(progress);
                            downloadAdapter.notifyDataSetChanged();
                        }
                        // Reaching 100 only means all data arrived; the item shows "finishing" and
                        // stays selected until message 4 saves it.
                        if (action.getProgress() == 100) {
                            action.setValue(getString(R.string.finishing));
                            action.setSelected(true);
                            downloadAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 4:
                    address = (String) msg.obj;
                    // The client is dropped from the manager before the lookup, so this happens
                    // even when no list item matches the address.
                    btClient.removeClient(address);
                    action = findDownloadByAddress(address);
                    if (action != null) {
                        // The id returned by the settings store becomes the item's code. Clearing
                        // the label stops later messages for the same address from updating this
                        // finished row.
                        int downloadId = settings.insertDownload(action);
                        action.setLabel(null);
                        action.setCode(downloadId);
                        action.setSelected(false);
                        // A transfer that ended below 100, for example at 87, is marked stopped
                        // and also raises a toast with the file name. At 100 it is marked finished
                        // without a toast.
                        if (action.getProgress() < 100) {
                            action.setValue(getString(R.string.download_stopped));
                        } else {
                            action.setValue(getString(R.string.download_finished));
                        }
                        downloadAdapter.notifyDataSetChanged();
                        if (action.getProgress() < 100) {
                            String message = getString(
                                    R.string.download_stopped)
                                    + ": " + action.getDescription();
                            AppUtils.showToast(DownloadActivity.this, message);
                        }
                        // A saved item now exists, so the clear-list button can act.
                        setClearEnabled(true);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid request (BtClientWhat): " + msg.what);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        // Keeps the display on while this screen is visible, so transfers shown here are not
        // interrupted by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btClient = BluetoothConnectionManager.getInstance(this, handler);
        // Set before the loop at the end of this method, because onDownloadRequested throws while
        // screenInFront is false.
        BluetoothConnectionManager.screenInFront = true;
        adContainer = findViewById(R.id.adContainer);
        bodyLayout = findViewById(R.id.linearLayoutBody);
        clearButton = findViewById(R.id.imageViewRecycle);
        coreDiscoveryButton = findViewById(R.id.imageViewCoreDiscovery);
        looperDiscoveryButton = findViewById(R.id.imageViewLooperDiscovery);
        statusText = findViewById(R.id.textViewLooperDiscoveryInfo);
        countdownIcon = findViewById(R.id.imageViewLooperDiscoveryCountdown);
        connectingIcon = findViewById(R.id.imageViewLooperConnectingDevice);
        downloadListView = findViewById(R.id.listViewDownloads);
        emptyView = ViewUtils.createEmptyListView(this,
                getString(R.string.empty_list));
        downloads = new ArrayList<>();
        ThumbnailCache thumbCache = ChooserUtils.createThumbCache(this);
        imageLoader = new ImageLoader(this, thumbCache);
        downloadAdapter = new TransferAdapter(this, downloads, imageLoader);
        downloadListView.setAdapter(downloadAdapter);
        downloadListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        setLongClickCopy(clearButton, getString(R.string.clean_list));
        setLongClickCopy(coreDiscoveryButton, getString(R.string.search_devices));
        setLongClickCopy(looperDiscoveryButton, getString(R.string.search_downloads));

        clearButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isClearEnabled()) {
                    confirmClearList();
                }
            }
        });

        // Starts a LOOPER search, the device picker dialog. The button stays disabled until
        // stopDeviceSearch, the end of a connection attempt, or a refused Bluetooth request turns
        // it back on.
        coreDiscoveryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isCoreEnabled()) {
                    setCoreEnabled(false);
                    stopDiscovery();
                    startDiscovery(DiscoveryType.LOOPER);
                }
            }
        });

        // Toggles a CORE search: starts one when idle, otherwise stops the running search or
        // connection. setSearchState enables the button again once the state is no longer busy.
        looperDiscoveryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isLooperEnabled()) {
                    setLooperEnabled(false);
                    if (!searchState.isRunning() && !searchState.isConnecting()) {
                        startDiscovery(DiscoveryType.CORE);
                    } else {
                        stopDiscovery();
                    }
                }
            }
        });

        downloadListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ActionItem action = downloadAdapter.getItem(position);
                showDownloadMenu(action);
            }
        });

        downloadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the user drags or flings. When scrolling settles,
                // loading resumes and the rows are redrawn.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageLoader.setPaused(true);
                } else {
                    imageLoader.setPaused(false);
                    downloadAdapter.notifyDataSetChanged(); //Reset paused views
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // nothing to do
            }
        });

        scanModeReceiver = BluetoothHelper.registerScanModeReceiver(this, new Callbacks.BiConsumer<Integer, Integer>() {
            @Override
            public void accept(Integer oldState, Integer newState) {
                // Only a change to SCAN_MODE_NONE stops the search. Other scan mode changes are
                // ignored.
                if (newState == BluetoothAdapter.SCAN_MODE_NONE) {
                    stopDiscovery();
                }
            }
        });

        foundReceiver = BluetoothHelper.registerFoundReceiver(this, new Callbacks.Consumer<BluetoothDevice>() {
            @Override
            public void accept(BluetoothDevice device) {
                // A scan of another app can report devices before any search started here.
                if (discoveryType != null) {
                    handleFoundDevice(device, null);
                }
            }
        });

        bondStateReceiver = BluetoothHelper.registerBondReceiver(this, new Callbacks.BiConsumer<BluetoothDevice, Integer>() {
            @Override
            public void accept(BluetoothDevice device, Integer bondState) {
                // Shows a toast for bond changes to paired or unpaired, and redraws the device
                // list if the search dialog has been built.
                String deviceName = DeviceFormatter.formatDeviceName(
                        DownloadActivity.this, device);
                if (bondState == BluetoothHelper.UNPAIRED) {
                    String message = deviceName
                            + " "
                            + getString(R.string.not_paired);
                    AppUtils.showToast(DownloadActivity.this, message);
                } else if (bondState == BluetoothHelper.PAIRED) {
                    String message = deviceName
                            + " "
                            + getString(R.string.paired);
                    AppUtils.showToast(DownloadActivity.this, message);
                }
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });

        createSearchDialog();
        createRequestDialog();
        // Starts idle: the status text asks the user to refresh, and the looper button is enabled.
        setSearchState(SearchState.CANCELLED);
        // Transfers still held by the manager are listed first, followed by the downloads saved in
        // settings.
        loadPendingDownloads();
        loadSavedDownloads();
        updateEmptyView();

        // If the setting is on, a CORE search starts on opening; without a stored value it stays
        // off.
        boolean automaticCheck = settings.getConfig(
                SettingKey.AUTOMATIC_DEVICE_DISCOVERY.key)
                .getBoolOrDefault(false);
        if (automaticCheck) {
            startDiscovery(DiscoveryType.CORE);
        }

        for (FileReceiver client : btClient.getActiveClients()) {
            onDownloadRequested(client);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        if (requestCode == DiscoveryType.LOOPER.getRequestCode()) {
            if (resultCode == RESULT_OK) {
                runDiscovery();
            } else {
                setCoreEnabled(true);
                if (resultCode == RESULT_CANCELED) {
                    String message = getString(R.string.accept_bluetooth_connection_to_search_devices);
                    AppUtils.showToast(this, message);
                }
            }
        } else if (requestCode == DiscoveryType.CORE.getRequestCode()) {
            if (resultCode == RESULT_OK) {
                runDiscovery();
            } else {
                setSearchState(SearchState.CANCELLED);
                if (resultCode == RESULT_CANCELED) {
                    String message = getString(R.string.accept_bluetooth_connection_to_download);
                    AppUtils.showToast(this, message);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothConnectionManager.screenInFront = true;
        // Requests that arrived while the screen was stopped, and whose sender is still waiting.
        for (FileReceiver client : btClient.getActiveClients()) {
            if (missedRequests.contains(client)) {
                onDownloadRequested(client);
            }
        }
        // Kept receivers that are no longer active clients are dropped here, without being shown.
        missedRequests.clear();
        // Undoes the suspension set in onPause; the redraw fills rows whose images were held back
        // meanwhile.
        imageLoader.setSuspended(false);
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.setSuspended(true);
    }

    @Override
    protected void onStop() {
        // Cleared in onStop and set again in onResume, so downloads requested while the screen is
        // hidden are shown when it returns, not while it is hidden.
        BluetoothConnectionManager.screenInFront = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothHelper.unregisterReceiver(this, scanModeReceiver);
        BluetoothHelper.unregisterReceiver(this, foundReceiver);
        BluetoothHelper.unregisterReceiver(this, bondStateReceiver);

        stopDiscovery();
        imageLoader.release();
        searchDialog.close();
        requestDialog.release();
    }

    /**
     * Builds the LOOPER device dialog once. A list fills it, and a text and a 48dp icon are
     * centered over the list for status and scan progress. Refresh clears the list and runs
     * discovery again with the stored type. Cancel and back stop the search at most once, guarded
     * by searchCancelled.
     */
    private void createSearchDialog() {
        devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, devices);

        RelativeLayout root = new RelativeLayout(this);
        ListView listView = new ListView(this);
        listView.setAdapter(deviceAdapter);
        listView.setCacheColorHint(0);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                DeviceEntry device = deviceAdapter.getItem(position);
                showDeviceMenu(device);
            }
        });
        root.addView(listView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        dialogText = new TextView(this);
        root.addView(dialogText, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) dialogText.getLayoutParams())
                .addRule(RelativeLayout.CENTER_IN_PARENT);

        dialogIcon = new ImageView(this);
        int dim = AppUtils.dpToPx(getResources(), 48);
        root.addView(dialogIcon, new RelativeLayout.LayoutParams(dim, dim));
        ((RelativeLayout.LayoutParams) dialogIcon.getLayoutParams())
                .addRule(RelativeLayout.CENTER_IN_PARENT);

        searchDialog = AppDialog.create(this, getString(R.string.searching_devices));
        searchDialog.setView(root);
        // Not cancelable, so the dialog is closed only through the cancel button or the back
        // listener, and both stop the search.
        searchDialog.setCancelable(false);
        searchDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.refresh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                devices.clear();
                deviceAdapter.notifyDataSetChanged();
                updateSearchDialog();
                startDiscoveryIfReady();
            }
        });
        searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!searchCancelled) {
                    stopDiscovery();
                    stopDeviceSearch();
                }
            }
        });

        searchDialog.setOnBackPressedListener(new AppDialog.BackPressListener() {
            @Override
            public void onBackPressed(DialogInterface dialog) {
                if (!searchCancelled) {
                    stopDiscovery();
                    stopDeviceSearch();
                }
            }
        });
    }

    /**
     * Offers check-download and pair or unpair, choosing the second entry from the bond state when
     * the menu opens. Choosing the first hides the search dialog and connects with no continuation
     * callback.
     */
    private void showDeviceMenu(final DeviceEntry entry) {
        final BluetoothDevice device = entry.getDevice();
        String name = DeviceFormatter.formatDeviceName(DownloadActivity.this, device);
        AppDialog options = AppDialog.create(this, name);
        List<String> items = new ArrayList<>();
        final boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        items.add(getString(R.string.checkDownload));
        if (bonded) {
            items.add(getString(R.string.unpair));
        } else {
            items.add(getString(R.string.pair));
        }

        DialogHelper.showChoiceDialog(options, items, new Callbacks.Predicate<Integer>() {
            @Override
            public boolean test(Integer position) {
                if (position == 0) {
                    stopDeviceSearch();
                    connectDevice(device, null);
                } else if (position == 1) {
                    if (bonded) {
                        // The device list is redrawn at once; the bond receiver redraws it again
                        // when the bond state actually changes.
                        BluetoothHelper.unpairDevice(device);
                    } else {
                        BluetoothHelper.pairDevice(device);
                    }
                    deviceAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    private void showSearchDialog() {
        // Clearing the flag lets cancel and back stop the search again for this showing.
        searchCancelled = false;
        if (!searchDialog.isActive()) {
            searchDialog.show();
            // The refresh button is read once the dialog is shown. updateSearchDialog then enables
            // it only if devices are already listed, and the end of the timed scan enables it as
            // well.
            refreshButton = searchDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            refreshButton.setEnabled(false);
        }
        updateSearchDialog();
    }

    private void updateSearchDialog() {
        setSearchText("", 0);
        if (refreshButton != null) {
            refreshButton.setEnabled(!devices.isEmpty());
        }
        if (devices.isEmpty()) {
            searchDialog.setTitle(getString(R.string.searching_devices));
        } else {
            // For example, with three entries the title reads "located devices (3)".
            String title = getString(R.string.located_devices) + " (" + devices.size() + ")";
            searchDialog.setTitle(title);
        }
    }

    private void stopDeviceSearch() {
        // Marks the dialog search as ended, gives the core button back and hides the dialog
        // without releasing it, so the same dialog can be shown again.
        searchCancelled = true;
        setCoreEnabled(true);
        searchDialog.hide();
    }

    private void createRequestDialog() {
        // The accept and reject callbacks find the receiver by the "device-address" key that
        // onDownloadRequested puts into the bag. If the sender has dropped off by the time the
        // user accepts, a lost-connection toast naming the device is shown instead.
        requestDialog = new RequestDialog(this, getString(R.string.download_requests),
                getString(R.string.download), null,
                new Callbacks.Consumer<PropertyBag>() {
                    @Override
                    public void accept(PropertyBag bag) {
                        String address = (String) bag.get("device-address");
                        FileReceiver receiver = btClient.getClient(address);
                        if (receiver != null) {
                            startDownload(receiver);
                        } else {
                            String name = (String) bag.get("device-name");
                            String msg = getString(R.string.lost_connection)
                                    + " (" + name + ")";
                            AppUtils.showToast(DownloadActivity.this, msg);
                        }
                    }
                },
                new Callbacks.Consumer<PropertyBag>() {
                    @Override
                    public void accept(PropertyBag bag) {
                        String address = (String) bag.get("device-address");
                        FileReceiver receiver = btClient.getClient(address);
                        if (receiver != null) {
                            discardSession(receiver);
                        }
                    }
                }
        );
    }

    private void loadPendingDownloads() {
        List<ActionItem> pendingDownloads = btClient.getPendingTransfers();
        addDownloads(pendingDownloads);
    }

    private void loadSavedDownloads() {
        List<ActionItem> savedDownloads = settings.getDownloads();
        addDownloads(savedDownloads);
    }

    private void addDownloads(List<ActionItem> actions) {
        // Appends to the end of the list. The clear button is enabled only if a saved item (code >
        // 0) is now present.
        downloads.addAll(actions);
        downloadAdapter.notifyDataSetChanged();
        setClearEnabled(hasCompletedDownloads());
    }

    /**
     * Swaps between the list and the empty view. The "isEmpty" tag records that the empty view is
     * attached, so it is not added twice. When the list is already attached and there are still
     * items, adding it again throws IllegalStateException, which the catch absorbs, leaving the
     * layout as it is.
     */
    private void updateEmptyView() {
        try {
            if (bodyLayout.getTag() == null && downloads.isEmpty()) {
                bodyLayout.removeView(downloadListView);
                bodyLayout.addView(emptyView);
                bodyLayout.setTag("isEmpty");
            } else if (!downloads.isEmpty()) {
                bodyLayout.removeView(emptyView);
                bodyLayout.addView(downloadListView);
                bodyLayout.setTag(null);
            }
        } catch (IllegalStateException e) {
            // nothing to do - don't crash
        }
    }

    private void startDiscovery(DiscoveryType discoveryType) {
        // Accepts only CORE or LOOPER. Any other type throws before any state is changed.
        if (!discoveryType.isCore() && !discoveryType.isLooper()) {
            throw new IllegalArgumentException("Invalid discovery type: " + discoveryType);
        }
        this.discoveryType = discoveryType;
        this.iteratingDevices = false;
        this.hasNewDownload = false;

        // The manager is started in this search mode before Bluetooth is checked.
        btClient.start(discoveryType);
        startDiscoveryIfReady();
    }

    private void startDiscoveryIfReady() {
        if (BluetoothHelper.isBluetoothOn()) {
            runDiscovery();
        } else {
            // Hides the picker while the system asks to turn Bluetooth on. The answer arrives in
            // onActivityResult.
            if (searchDialog.isActive()) {
                stopDeviceSearch();
            }
            BluetoothHelper.requestEnable(this, discoveryType.getRequestCode());
        }
    }

    private void runDiscovery() {
        // CORE shows its progress in the status bar, and LOOPER in the dialog. For LOOPER, the
        // bonded devices are walked only when the list is empty; on refresh it has just been
        // cleared.
        if (discoveryType.isCore()) {
            setSearchState(SearchState.RUNNING);
        } else if (discoveryType.isLooper()) {
            showSearchDialog();
        }
        if (discoveryType.isCore() || devices.isEmpty()) {
            // Bonded devices are walked first for both types, since a paired sender need not be
            // discoverable; the timed scan follows in finishDiscovery.
            Set<BluetoothDevice> pairedDevices = BluetoothHelper.getBondedDevices();
            // With no bonded devices, the timed scan starts at once.
            if (pairedDevices != null && !pairedDevices.isEmpty()) {
                iteratingDevices = true;
                connectNextDevice(pairedDevices.iterator());
            } else {
                finishDiscovery();
            }
        }
    }

    private void finishDiscovery() {
        // Ends the bonded walk, cancels any running adapter discovery, and starts the timed
        // DiscoveryTask. Its progress and end are reported to the listener built in
        // startDiscoveryTask.
        iteratingDevices = false;
        BluetoothHelper.cancelDiscovery();
        startDiscoveryTask();
    }

    private void stopDiscovery() {
        // During a CORE search the state first shows "canceling". It drops to CANCELLED here only
        // if no connection is in progress; otherwise that is left to the end of the connection
        // attempt or the task listener.
        if (discoveryType != null && discoveryType.isCore()) {
            setSearchState(SearchState.CANCELING);
        }
        iteratingDevices = false;
        btClient.stop();
        BluetoothHelper.cancelAllDiscovery();
        cancelDiscoveryTask();

        if (!btClient.isConnecting()) {
            setSearchState(SearchState.CANCELLED);
        }
    }

    /**
     * Walks the bonded devices one at a time and needs an iterator with at least one element left.
     * Each device's onDone posts the next step to the UI thread. For example, with three bonded
     * devices, handleFoundDevice runs three times and then finishDiscovery runs, unless
     * iteratingDevices is cleared in between.
     */
    private void connectNextDevice(final Iterator<BluetoothDevice> iterator) {
        BluetoothDevice device = iterator.next();
        handleFoundDevice(device, new Callbacks() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iteratingDevices) {
                            if (iterator.hasNext()) {
                                connectNextDevice(iterator);
                            } else {
                                finishDiscovery();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * LOOPER only adds the device to the dialog list. CORE skips unsupported or blocked devices
     * and connects to the rest. onDone runs on every path that does not connect, so a bonded walk
     * always moves on; it is null for devices reported by the scan receiver.
     */
    private void handleFoundDevice(BluetoothDevice device, Callbacks onDone) {
        if (discoveryType.isLooper()) {
            DeviceEntry entry = DeviceFormatter.createEntry(device);
            entry.setDevice(device);
            if (!devices.contains(entry)) {
                devices.add(entry);
                deviceAdapter.notifyDataSetChanged();
            }
            if (onDone != null) {
                onDone.run();
            }

        } else if (discoveryType.isCore()) {
            if (!DeviceFormatter.isSupportedDevice(device)) {
                if (onDone != null) {
                    onDone.run();
                }
            } else if (!btClient.isBlocked(device.getAddress())) {
                connectDevice(device, onDone);
            } else {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }
    }

    /**
     * Skips a device that already has a client, with a toast in LOOPER mode. Otherwise it disables
     * the core button, shows CONNECTING with the device icon and name, and stops the adapter scan
     * and the timer so they do not run during the connection. The attempt's end callback
     * re-enables the button.
     */
    private void connectDevice(final BluetoothDevice device, final Callbacks onDone) {
        String name = DeviceFormatter.formatDeviceName(DownloadActivity.this, device);
        String address = device.getAddress();
        if (btClient.hasClient(address)) {
            if (discoveryType.isLooper()) {
                String msg = getString(R.string.device_already_connected) + " (" + name + ")";
                AppUtils.showToast(DownloadActivity.this, msg);
            }
            if (onDone != null) {
                onDone.run();
            }
        } else {
            setCoreEnabled(false);
            setSearchState(SearchState.CONNECTING);

            Callbacks onAttemptEnded = new Callbacks() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCoreEnabled(true);
                            // After an attempt, only a CORE search with Bluetooth still on and the
                            // manager not stopped keeps going. It continues the bonded walk or,
                            // for a device found by the scan, restarts the timed scan through
                            // finishDiscovery. Every other case, including every LOOPER attempt,
                            // ends as CANCELLED.
                            if (discoveryType.isCore()
                                    && BluetoothHelper.isBluetoothOn()
                                    && !btClient.isStopped()) {
                                setSearchState(SearchState.RUNNING);

                                if (iteratingDevices && onDone != null) {
                                    onDone.run();
                                } else {
                                    finishDiscovery();
                                }
                            } else {
                                setSearchState(SearchState.CANCELLED);
                            }
                        }
                    });
                }
            };

            BluetoothHelper.cancelAllDiscovery();

            cancelDiscoveryTask();
            int iconId = DeviceFormatter.getDeviceIconRes(device);
            setConnectingInfo(iconId, name);
            BluetoothSocket socket = btClient.createSocket(device);
            // When no socket can be made, the end callback runs at once, so the search resumes or
            // settles just as after a failed connection.
            if (socket != null) {
                btClient.handleSocket(socket, this.discoveryType, onAttemptEnded);
            } else {
                if (discoveryType.isLooper()) {
                    String msg = getString(R.string.can_not_connect_to_device)
                            + " (" + name + ")";
                    AppUtils.showToast(DownloadActivity.this, msg);
                }
                onAttemptEnded.run();
            }
        }
    }

    private void startDiscoveryTask() {
        // Cancels any earlier task so only one timer reports at a time.
        cancelDiscoveryTask();
        discoveryTask = new DiscoveryTask(darkTheme, new DiscoveryListener() {
            @Override
            public void onProgress(int progress) {
                // The progress value is used as an image resource id, in the status bar for CORE
                // and in the dialog icon for LOOPER.
                if (discoveryType.isCore()) {
                    setProgressIcon(progress);
                } else if (discoveryType.isLooper()) {
                    setSearchProgress(progress);
                }
            }

            @Override
            public void onFinished(boolean timerFinished) {
                // For CORE, a timer that ran out completes the search. A task that ended early
                // changes the state only if a cancel is pending.
                if (discoveryType.isCore()) {
                    if (timerFinished) {
                        if (!hasNewDownload) {
                            String message = getString(R.string.nothing_to_download);
                            AppUtils.showToast(DownloadActivity.this, message);
                        }
                        setSearchState(SearchState.COMPLETED);
                    } else {
                        if (searchState == SearchState.CANCELING) {
                            setSearchState(SearchState.CANCELLED);
                        }
                    }
                } else if (discoveryType.isLooper()) {
                    // For LOOPER, the overlay is cleared, refresh is enabled and the title shows
                    // the count. "No devices found" appears only when the timer ran out with an
                    // empty list.
                    setSearchText("", 0);
                    refreshButton.setEnabled(true);

                    String title = getString(R.string.located_devices)
                            + " (" + devices.size() + ")";
                    searchDialog.setTitle(title);

                    if (timerFinished && devices.isEmpty()) {
                        setSearchText(getString(R.string.no_devices_found), 0);
                    }
                }
            }
        });
        discoveryTask.start();
    }

    private void cancelDiscoveryTask() {
        if (discoveryTask != null) {
            discoveryTask.cancel();
            discoveryTask = null;
        }
    }

    private void setSearchState(SearchState state) {
        // Each state change first clears the countdown and connecting icons. The switch runs after
        // setConnectingInfo, so the status text shows the state instead of a connecting message
        // with a null name. The looper button is turned back on only for states that are not busy.
        this.searchState = state;
        setProgressIcon(0);
        setConnectingInfo(0, null);

        switch (state) {
            case RUNNING:
                statusText.setText(getString(R.string.searching_downloads));
                break;
            case CONNECTING:
                statusText.setText(getString(R.string.attempting_connection));
                break;
            case CANCELING:
                statusText.setText(getString(R.string.canceling_search));
                break;
            case CANCELLED:
                statusText.setText(getString(R.string.refresh_to_search_downloads));
                break;
            case COMPLETED:
                statusText.setText(getString(R.string.search_completed));
                break;
            default:
                throw new IllegalArgumentException("Unknown looper state: " + state);
        }
        if (!state.isBusy()) {
            setLooperEnabled(true);
        }
    }

    private void setProgressIcon(int imageRes) {
        countdownIcon.setImageResource(imageRes);
        countdownIcon.setVisibility(imageRes == 0 ? View.GONE : View.VISIBLE);
    }

    private void setConnectingInfo(int imageRes, String deviceName) {
        connectingIcon.setImageResource(imageRes);
        connectingIcon.setVisibility(imageRes == 0 ? View.GONE : View.VISIBLE);
        // Overwrites the status text. In connectDevice this replaces the "attempting connection"
        // text with the device name.
        statusText.setText(getString(R.string.connecting_to)
                + " " + deviceName);
    }

    private void setSearchProgress(int imageRes) {
        setSearchText("", imageRes);
    }

    private void setSearchText(String str, int imageRes) {
        dialogText.setText(str);
        // A blank string hides the text and a zero resource hides the icon, so setSearchText("",
        // 0) clears the overlay.
        dialogText.setVisibility(AppUtils.isBlank(str) ? View.GONE : View.VISIBLE);

        dialogIcon.setImageResource(imageRes);
        dialogIcon.setVisibility(imageRes == 0 ? View.GONE : View.VISIBLE);
    }

    private void confirmClearList() {
        AppDialog dialog = AppDialog.createWithMessage(this,
                getString(R.string.clean_list),
                getString(R.string.sure_to_delete_downloads));
        // After confirmation, every saved download is deleted from settings and each item with
        // code > 0 is removed from the list. Items not yet saved by message 4 remain.
        DialogHelper.showActionDialog(dialog, new Callbacks.Condition() {
            @Override
            public boolean check() {
                settings.deleteAllDownloads();
                List<ActionItem> toDelete = new ArrayList<>();
                for (ActionItem item : downloads) {
                    if (item.getCode() > 0) {
                        toDelete.add(item);
                    }
                }

                downloads.removeAll(toDelete);
                downloadAdapter.notifyDataSetChanged();
                updateEmptyView();

                setClearEnabled(hasCompletedDownloads());
                return true;
            }
        });
    }

    /**
     * The labels and their actions are kept in two lists built in the same order, so the chosen
     * position indexes both. For example, a running item shows details and cancel, and position 1
     * cancels it. Open appears only for a saved item at 100 percent.
     */
    private void showDownloadMenu(final ActionItem downloadItem) {
        List<String> items = new ArrayList<>();
        final List<Callbacks> callbacks = new ArrayList<>();
        final boolean completed = downloadItem.getCode() > 0;
        if (completed && downloadItem.getProgress() >= 100) {
            items.add(getString(R.string.open));
            callbacks.add(new Callbacks() {
                @Override
                public void run() {
                    StorageFile file = new StorageFile(ChooserUtils.getAppDir(),
                            downloadItem.getDescription());
                    FileUtils.openFileAuto(DownloadActivity.this, file, -1);
                }
            });
        }
        items.add(getString(R.string.details));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                DialogHelper.showItemListDialog(AppDialog.create(DownloadActivity.this,
                        getString(R.string.details)), buildDetailItems(downloadItem), true, null);
            }
        });
        items.add(getString(completed ? R.string.remove_from_list : R.string.cancel_download));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                removeDownload(downloadItem, completed);
            }
        });

        AppDialog dialog = AppDialog.create(this, downloadItem.getDescription());
        DialogHelper.showChoiceDialog(dialog, items, new Callbacks.Predicate<Integer>() {
            @Override
            public boolean test(Integer position) {
                callbacks.get(position).run();
                return true;
            }
        });
    }

    /**
     * Builds the rows for the details dialog. Size and file path are shown only when progress
     * reached 100 and a file with the item's name exists in the app folder; otherwise availability
     * reads "not available".
     */
    private List<ListItem> buildDetailItems(ActionItem actionItem) {
        List<ListItem> items = new ArrayList<>();
        StorageFile storedFile = new StorageFile(ChooserUtils.getAppDir(), actionItem.getDescription());
        boolean completed = actionItem.getProgress() >= 100;
        items.add(new ListItem(getString(R.string.name), actionItem.getDescription()));

        boolean hasSize = false;
        if (completed && storedFile.exists()) {
            String size = FileUtils.formatSize(storedFile.length(), null, 3);
            items.add(new ListItem(getString(R.string.size), size));
            hasSize = true;
        }
        DeviceEntry device = actionItem.getSource();
        items.add(new ListItem(getString(R.string.device),
                DeviceFormatter.formatEntryName(this, device),
                AppUtils.getDrawableCompat(this, DeviceFormatter.getEntryIconRes(device))));
        items.add(new ListItem(getString(R.string.entry_date), actionItem.getDetail()));
        String state = actionItem.getValue();
        items.add(new ListItem(getString(R.string.state), state));
        String availability = hasSize ? storedFile.getAbsolutePath() : getString(R.string.not_available);
        items.add(new ListItem(getString(R.string.availability), availability));
        return items;
    }

    /**
     * A saved item is deleted from settings and from the list. A running one is looked up by its
     * label, which holds the sender address, and its receiver is closed.
     */
    private void removeDownload(ActionItem actionItem, boolean completed) {
        if (completed) {
            settings.deleteDownload(actionItem.getCode());
            downloads.remove(actionItem);
            downloadAdapter.notifyDataSetChanged();
            updateEmptyView();
            setClearEnabled(hasCompletedDownloads());
        } else {
            FileReceiver receiver = btClient.getClient(actionItem.getLabel());
            if (receiver != null) {
                receiver.close();
            }
        }
    }

    private boolean hasCompletedDownloads() {
        for (ActionItem item : downloads) {
            if (item.getCode() > 0) {
                return true;
            }
        }
        return false;
    }

    private void onDownloadRequested(FileReceiver receiver) {
        // Download requests may only be handled while this screen is in front, which screenInFront
        // tracks.
        if (!BluetoothConnectionManager.screenInFront) {
            throw new IllegalStateException("The user is outside " + TAG);
        }
        // Without a stored value, confirmation is off and the transfer starts at once. With it on,
        // the optional vibration and tone play before the request dialog opens.
        boolean confirmRequired = settings.getConfig(
                SettingKey.CONFIRM_DOWNLOAD.key).getBoolOrDefault(false);
        if (confirmRequired) {
            TypedValue2 vibrationF = settings.getConfig(SettingKey.VIBRATION.key);
            TypedValue2 soundF = settings.getConfig(SettingKey.SOUND.key);
            if (vibrationF.getBoolOrDefault(false)) {
                AppUtils.vibratePattern(this, -1);
            }
            if (soundF.getBoolOrDefault(false)) {
                AppUtils.playRingtone(this, UriUtils.parseUri(settings.getConfig(SettingKey.NOTIFICATION_TONE.key)
                        .getTextOrDefault(null)));
            }

            String time = receiver.getStartTime();
            try {
                // Keeps the text after the first space of the start time. If there is no space,
                // index 1 throws and the full string is kept.
                time = receiver.getStartTime().split(" ")[1];
            } catch (Exception e) {/*nop*/}
            String title = receiver.getFileName();
            String description = receiver.getDeviceName() + " - " + time;
            IconResult thumbnail = loadDownloadThumbnail(receiver.getFileName());
            PropertyBag values = new PropertyBag(title, description, thumbnail);
            values.put("device-address", receiver.getAddress());
            values.put("device-name", receiver.getDeviceName());
            requestDialog.show(values);
        } else {
            startDownload(receiver);
        }
    }

    private void startDownload(FileReceiver receiver) {
        // Marks the request as handled, then adds the transfer item at the top of the list.
        receiver.setActive(false);
        ActionItem actionItem = receiver.getTransferInfo();
        downloads.add(0, actionItem);
        downloadAdapter.notifyDataSetChanged();
        updateEmptyView();

        // Any failure while checking the folder or the space closes the receiver, so the sender is
        // not left waiting, and is logged.
        try {
            checkFreeSpace(receiver);
        } catch (Exception e) {
            receiver.close();
            Logger.error(TAG, "reclaim error", e);
        }
    }

    private void checkFreeSpace(final FileReceiver receiver)
            throws IOException {
        StorageFile appDir = ChooserUtils.ensureAppDir();
        if (!appDir.exists()) {
            String message = getString(R.string.unable_to_create_application_folder);
            AppUtils.showToast(this, message);
            throw new IllegalArgumentException("BTAF! file not found");
        }
        // A positive result is the number of bytes missing for the file. In that case the search
        // stops, the receiver is closed and a warning shows the formatted shortfall; otherwise the
        // file is requested.
        long missingSpace = AppUtils.getSpaceLeft(appDir.getAbsolutePath(), receiver.getFileSize());
        if (missingSpace > 0) {
            stopDiscovery();
            receiver.close();

            String size = FileUtils.formatSize(missingSpace, null, 3);
            String message = getString(R.string.not_enough_space) + ": " + size;
            AppDialog dialog = AppDialog.createWithMessage(this,
                    getString(R.string.warning), message);
            DialogHelper.showDialog(dialog, true, null);
        } else {
            receiver.requestFile();
        }
    }

    private void discardSession(FileReceiver receiver) {
        // Marks the request handled and closes the connection when the user rejects it in the
        // request dialog.
        receiver.setActive(false);
        receiver.close();
    }

    private IconResult loadDownloadThumbnail(String fileName) {
        StorageFile file = new StorageFile(ChooserUtils.getAppDir(), fileName);
        return ChooserUtils.loadThumbnail(this, file.getAbsolutePath());
    }

    /**
     * Returns the first item whose label equals the address; items saved by message 4 have a null
     * label and never match.
     */
    private ActionItem findDownloadByAddress(String address) {
        for (ActionItem item : downloads) {
            if (item.getLabel() != null && item.getLabel().equals(address)) {
                return item;
            }
        }
        return null;
    }

    private boolean isClearEnabled() {
        return clearButton.isEnabled();
    }

    private void setClearEnabled(boolean enabled) {
        ViewUtils.setEnabledWithAlpha(clearButton, enabled);
    }

    private boolean isCoreEnabled() {
        return coreDiscoveryButton.isEnabled();
    }

    private void setCoreEnabled(boolean enabled) {
        ViewUtils.setEnabledWithAlpha(coreDiscoveryButton, enabled);
    }

    private boolean isLooperEnabled() {
        return looperDiscoveryButton.isEnabled();
    }

    private void setLooperEnabled(boolean enabled) {
        looperDiscoveryButton.setEnabled(enabled);
        // Shows the refresh icon only when the button is enabled and no search or connection is
        // running; otherwise it shows the close icon.
        int imageRes = enabled && !searchState.isRunning() && !searchState.isConnecting()
                ? R.drawable.ic_refresh : R.drawable.ic_close;
        looperDiscoveryButton.setImageResource(imageRes);
        ViewUtils.setEnabledWithAlpha(looperDiscoveryButton, enabled);
    }
}
