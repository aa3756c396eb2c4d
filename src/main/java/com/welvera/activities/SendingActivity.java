/*
 * Lets the user choose one or more files and serve them over Bluetooth to devices that ask for
 * them, with incoming requests and earlier shipments shown in one list. onCreate binds the views,
 * attaches a BluetoothController with this activity's handler, starts the server service and
 * registers a Bluetooth state listener, then fills the shared shipments list from the controller's
 * requests and the database. Scan-mode changes flow into updateBluetoothState, which starts or
 * stops the server or picks one status screen. Picked URIs pass through sendUris, which selects a
 * single file directly or zips several into the temporary folder first. The static
 * BluetoothController.sendingActive flag is set in onCreate and onResume and cleared in onStop,
 * and showRequestNotification requires it to be set.
 */
package com.welvera.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvera.adapters.ShipmentAdapter;
import com.welvera.entities.Device;
import com.welvera.entities.NotificationInfo;
import com.welvera.entities.Shipment;
import com.welvera.utils.AppDirectories;
import com.welvera.utils.AppUtils;
import com.welvera.utils.ConfigOption;
import com.welvera.utils.ConfigStore;
import com.welvera.utils.FileUtils;
import com.welvera.utils.ToastUtils;
import com.welvera.model.BluetoothHelper;
import com.welvera.model.DeviceUtils;
import com.welvera.model.DownloadRequestDialog;
import com.welvera.model.FileCompressor;
import com.welvera.model.FilePicker;
import com.welvera.model.ImageUtils;
import com.welvera.model.NotificationHelper;
import com.welvera.model.bluetooth.BluetoothController;
import com.welvera.model.bluetooth.ShipmentRequest;
import com.welvera.services.BluetoothServerService;
import com.torvazo.ads.AdManager;
import com.torvazo.dialog.DialogAction;
import com.torvazo.dialog.DialogRegistry;
import com.torvazo.dialog.items.DetailItem;
import com.torvazo.dialog.items.DialogIcon;
import com.iodroidapps.btaf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SendingActivity extends BaseActivity {

	private LinearLayout recycleLayout;

	private LinearLayout blockLayout;

	private LinearLayout examineLayout;

	private LinearLayout bluetoothLayout;

	private LinearLayout filePathLayout;

	private LinearLayout adLayout;

	private ImageView recycleImage;

	private ImageView blockImage;

	private ImageView examineImage;

	private ImageView bluetoothImage;

	private ImageView fileImage;

	private LinearLayout bodyLayout;

	TextView filePathText;

	private TextView infoText;

	TextView countdownText;

	private TextView emptyView;

	private ListView shipmentsList;

	/**
	 * Backs shipmentsAdapter and holds entries from both the controller's requests and the
	 * database. An id above zero marks an entry as stored, which picks the remove-or-cancel option
	 * and drives the recycle button.
	 */
	List shipments;

	NotificationHelper notificationHelper;

	ShipmentAdapter shipmentsAdapter;

	BluetoothController bluetoothController;

	private BroadcastReceiver serviceReceiver;

	private DownloadRequestDialog requestNotifier;

	/**
	 * Set in onDestroy so that scan-mode callbacks arriving after destruction leave the views
	 * alone.
	 */
	private boolean destroyed;

	/**
	 * Passed to BluetoothController.attach in onCreate, so the controller reports back through it.
	 */
	private final Handler handler = new SendingHandler(this);

	/**
	 * Registered in onStart for the "btaf-sending-activity-receiver" action and unregistered in
	 * onStop, so it only receives while the activity is visible.
	 */
	private final BroadcastReceiver localReceiver = new SendingReceiver(this);

	final ConfigStore fileRequestFlag = new ConfigStore();

	/**
	 * Cleared to false once the discoverability request returns through onActivityResult, whatever
	 * the result code.
	 */
	final ConfigStore bluetoothRequestFlag = new ConfigStore();

	/**
	 * Takes a BluetoothAdapter scan mode. When discoverable, the first true test wins: a blocked
	 * server, then a stopped server (which is started and no status is shown yet), then no
	 * selected file, and only then the waiting screen. Connectable-only shows the not-visible
	 * warning. Any other value, such as the SCAN_MODE_NONE sent by restartSending, stops the
	 * server and shows the disabled screen.
	 */
	private void updateBluetoothState(int state) {
		if (destroyed) {
			return;
		}
		if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			if (bluetoothController.isBlocked()) {
				showServerBlocked();
			} else if (!bluetoothController.isServerRunning()) {
				startServer();
			} else if (BluetoothController.getSelectedFile() == null) {
				showFileNotSelected();
			} else {
				showWaitingDownloads();
			}
		} else {
			if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
				showBluetoothNotVisible();
			} else {
				stopServer();
				showBluetoothDisabled();
			}
		}
	}

	private void showShipmentDialog(Shipment shipment) {
		Bitmap icon = ImageUtils.loadThumbnail(this, new File(shipment.getPath()));
		// Labels and actions come from the same id test, so the third label always matches the
		// third action.
		final String[] labels = buildShipmentLabels(shipment.getId() > 0);
		DialogAction[] actions = buildShipmentActions(shipment, icon);
		DialogRegistry.showOptions(this, shipment.getName(), DialogIcon.fromBitmap(icon), labels, -1, true, actions);
	}

	/**
	 * A stored entry is deleted from the database and the list, then the adapter, empty view and
	 * recycle button are refreshed. A live entry is only rejected through its controller request;
	 * the list itself is not touched here.
	 */
	private void removeShipment(Shipment shipment, boolean fromList) {
		if (fromList) {
			database.remove(shipment.getId());
			shipments.remove(shipment);
			shipmentsAdapter.notifyDataSetChanged();
			updateEmptyView();
			updateRecycleButton(hasPendingShipments());
			return;
		}
		ShipmentRequest request = bluetoothController.findRequest(shipment.getIdentifier());
		if (request != null) {
			request.reject();
		}
	}

	/**
	 * The shipment goes in at index 0, so the newest accepted request appears at the top. The
	 * block button is enabled because at least one live transfer now exists, and AcceptRequestTask
	 * then runs on its own thread, away from the UI thread.
	 */
	private void acceptRequest(ShipmentRequest request) {
		request.setAwaiting(false);
		Shipment shipment = request.toShipment();
		shipments.add(0, shipment);
		shipmentsAdapter.notifyDataSetChanged();
		updateEmptyView();
		updateBlockButton(true);
		new Thread(new AcceptRequestTask(this, request)).start();
	}

	/**
	 * Requires sendingActive, which onResume sets just before calling this. With CONFIRM_SHIPPING
	 * on, the request is shown in the request dialog for the user to decide; otherwise it is
	 * accepted at once. silent skips the sound, tone and vibration, as when onResume shows pending
	 * requests again.
	 */
	private void showRequestNotification(ShipmentRequest request, boolean silent) {
		if (!BluetoothController.sendingActive) {
			throw new IllegalStateException("The user is outside SendingActivity");
		}
		if (database.getOption(null, ConfigOption.CONFIRM_SHIPPING).isEnabled()) {
			if (!silent) {
				AppUtils.notifyUser(this,
						database.getOption(null, ConfigOption.SOUND),
						database.getOption(null, ConfigOption.NOTIFICATION_TONE),
						database.getOption(null, ConfigOption.VIBRATION));
			}
			String formattedSize = request.getDescription();
			// Takes the second space-separated token of the description, so "Size 12.4MB" becomes
			// "12.4MB". With fewer than two tokens the index throws and the full description is
			// kept.
			try {
				formattedSize = request.getDescription().split(" ")[1];
			} catch (Exception ignored) {
			}
			String shipmentName = request.getFile().getName();
			String deviceName = request.getDeviceName() + " - " + formattedSize;
			Bitmap fileIcon = ImageUtils.loadThumbnail(this, request.getFile());
			NotificationInfo info = new NotificationInfo(shipmentName, deviceName, fileIcon);
			// These keys match the extras read in handleIntentExtras to report a lost connection
			// to that device.
			info.addExtra("deviceAddress", request.getDeviceAddress());
			info.addExtra("deviceName", request.getDeviceName());
			requestNotifier.show(info);
			return;
		}
		acceptRequest(request);
	}

	/**
	 * Files that fail AppUtils.isAllowed are dropped quietly. Otherwise the file becomes the
	 * controller's selection. With Bluetooth on, the server is started if needed, else only the
	 * shown path is refreshed. With Bluetooth off, discoverability is requested instead.
	 */
	private void handleSelectedFile(File file) {
		if (!AppUtils.isAllowed(this, file)) {
			return;
		}
		showFilePath(file.getAbsolutePath());
		BluetoothController.setSelectedFile(file);
		if (BluetoothHelper.isEnabled()) {
			if (!bluetoothController.isServerRunning()) {
				startServer();
				return;
			}
			showCurrentFile();
			return;
		}
		requestBluetoothVisibility();
	}

	private void showFilePath(String filePath) {
		// The path row is hidden in onCreate and only appears once a file is first shown.
		if (filePathLayout.getVisibility() == View.GONE) {
			filePathLayout.setVisibility(View.VISIBLE);
		}
		filePathText.setText(filePath);
		Bitmap bitmap = ImageUtils.loadThumbnail(this, new File(filePath));
		fileImage.setImageBitmap(bitmap);
	}

	/**
	 * Both thrown exceptions are preconditions on the caller. Any URI that cannot be resolved,
	 * fails isAcceptable or names the temporary folder or a folder inside it aborts the whole
	 * selection, so nothing from a partly bad list is sent.
	 */
	private void sendUris(ArrayList uris) {
		if (FileCompressor.isRunning()) {
			throw new IllegalStateException("FileCompressor is running");
		}
		if (uris.isEmpty()) {
			throw new IllegalStateException("Empty uris list to select");
		}
		List files = new ArrayList();
		for (int i = 0; i < uris.size(); i++) {
			Uri uri = (Uri) uris.get(i);
			File file = FileUtils.fromUri(this, uri);
			if (file == null) {
				ToastUtils.showError(this, getString(R.string.file_not_located) + ": " + uri.toString());
				return;
			}
			if (!ToastUtils.isAcceptable(this, file)) {
				return;
			}
			if (file.isDirectory() &&
					(file.equals(AppDirectories.temporaryFolder) ||
							FileUtils.isInside(file, AppDirectories.temporaryFolder))) {
				ToastUtils.showError(this, getString(R.string.temporary_folder_can_not_be_selected) +
						" (" + AppDirectories.temporaryFolder.toString() + ")");
				return;
			}
			files.add(file);
		}
		if (files.isEmpty()) {
			throw new IllegalStateException("Empty files list to select");
		}
		// A lone regular file is sent as is. A lone folder, or two or more entries, go on to
		// compression.
		if (files.size() == 1 && ((File) files.get(0)).isFile()) {
			handleSelectedFile((File) files.get(0));
			return;
		}
		// Several files or a folder: pack them into a single zip before sending
		FileCompressor compressor = FileCompressor.create(this, new CompressionListener(this));
		AppDirectories.temporaryFolder.mkdirs();
		// The millisecond timestamp keeps successive packed archives from reusing a name.
		String name = "btaf-packed-" + System.currentTimeMillis() + ".zip";
		compressor.compress(new File(AppDirectories.temporaryFolder, name),
				(File[]) AppUtils.toArray(files, new File[files.size()]));
	}

	/**
	 * Does not refresh the empty view; callers such as onCreate call updateEmptyView afterwards.
	 */
	private void addShipments(List newShipments) {
		shipments.addAll(newShipments);
		shipmentsAdapter.notifyDataSetChanged();
		updateRecycleButton(hasPendingShipments());
	}

	/**
	 * The order details, open, remove-or-cancel must match buildShipmentLabels, since the dialog
	 * pairs labels and actions by position.
	 */
	private DialogAction[] buildShipmentActions(final Shipment shipment, final Bitmap icon) {
		List actions = new ArrayList();
		actions.add(new ShipmentDetailsAction(this, icon, shipment));
		actions.add(new OpenShipmentAction(this, shipment));
		final boolean isInList = shipment.getId() > 0;
		actions.add(new RemoveShipmentAction(this, shipment, isInList));
		return (DialogAction[]) AppUtils.toArray(actions, new DialogAction[actions.size()]);
	}

	private String[] buildShipmentLabels(boolean isInList) {
		List labels = new ArrayList();
		labels.add(getString(R.string.details));
		labels.add(getString(R.string.open));
		if (isInList) {
			labels.add(getString(R.string.remove_from_list));
		} else {
			labels.add(getString(R.string.shipping_cancel));
		}
		return (String[]) AppUtils.toArray(labels, new String[labels.size()]);
	}

	/**
	 * Linear scan that skips entries with no identifier and returns the first match, or null when
	 * none matches.
	 */
	private Shipment findShipment(String identifier) {
		Iterator iterator = shipments.iterator();
		while (iterator.hasNext()) {
			Shipment shipment = (Shipment) iterator.next();
			if (shipment.getIdentifier() != null && shipment.getIdentifier().equals(identifier)) {
				return shipment;
			}
		}
		return null;
	}

	/**
	 * Size is listed only when the file still exists at its stored path. The same check chooses
	 * between the available-in text with the absolute path and the not-available text.
	 */
	private List buildShipmentDetails(Shipment sharedFile) {
		List items = new ArrayList();
		items.add(new DetailItem(getString(R.string.name), sharedFile.getName()));
		boolean fileFound = false;
		File file = new File(sharedFile.getPath());
		if (file.exists()) {
			fileFound = true;
			String sizeText = FileUtils.formatSize(file);
			items.add(new DetailItem(getString(R.string.size), sizeText));
		}
		Device device = sharedFile.getDevice();
		String deviceValue = DeviceUtils.getName(this, device);
		items.add(new DetailItem(getString(R.string.device), deviceValue, DeviceUtils.getIcon(device)));
		items.add(new DetailItem(getString(R.string.date_of_departure), sharedFile.getDate()));
		String stateValue = sharedFile.getState();
		items.add(new DetailItem(getString(R.string.state), stateValue));
		String availabilityValue = fileFound ? getString(R.string.available_in) + ": " + file.getAbsolutePath() : getString(R.string.not_available_in_original_route);
		items.add(new DetailItem(getString(R.string.availability), availabilityValue));
		return items;
	}

	private void rejectRequest(ShipmentRequest request) {
		request.setAwaiting(false);
		request.reject();
	}

	/**
	 * Keeps bluetoothEnabled in step with the icon: stop when enabled, start otherwise.
	 */
	private void updateBluetoothButton(boolean enable) {
		bluetoothEnabled = enable;
		bluetoothLayout.setEnabled(true);
		bluetoothImage.setImageDrawable(getResources().getDrawable(enable ? R.drawable.stop_bluetooth : R.drawable.start_bluetooth));
	}

	private void setInfoText(String info) {
		infoText.setText(info);
	}

	/**
	 * Enabled only when there is a stored entry to clear, as computed by hasPendingShipments.
	 */
	private void updateRecycleButton(boolean remove) {
		recycleLayout.setEnabled(remove);
		recycleImage.setImageDrawable(getResources().getDrawable(remove ? R.drawable.clear : R.drawable.off_clear));
	}

	/**
	 * statusTitle, statusDescription and statusIcon are rewritten together by each status method,
	 * so they always describe the screen last shown.
	 */
	String statusTitle;

	String statusDescription;

	int statusIcon;

	boolean bluetoothEnabled;

	/**
	 * Shows any file already selected in the controller. While no compression runs, an intent's
	 * urisToSend list is sent. If there is none, nothing is selected and AUTOMATIC_FILE_REVIEW is
	 * on, the picker opens with request code 30. A deviceAddress extra that the controller is no
	 * longer connected to produces a lost-connection toast.
	 */
	private void handleIntentExtras() {
		File file = BluetoothController.getSelectedFile();
		if (file != null) {
			showFilePath(file.getAbsolutePath());
		}
		if (!FileCompressor.isRunning()) {
			ArrayList uris = getIntent().getParcelableArrayListExtra("urisToSend");
			if (uris != null && !uris.isEmpty()) {
				sendUris(uris);
			} else if (file == null &&
					database.getOption(null, ConfigOption.AUTOMATIC_FILE_REVIEW).isEnabled()) {
				FilePicker.pick(this, 30);
			}
		}
		String deviceAddress = getIntent().getStringExtra("deviceAddress");
		if (deviceAddress != null && !bluetoothController.isConnectedTo(deviceAddress)) {
			String deviceName = getIntent().getStringExtra("deviceName");
			ToastUtils.showMessage(this, getString(R.string.lost_connection) + " (" + deviceName + ")");
		}
	}

	final void updateBlockButton(boolean unblock) {
		blockLayout.setEnabled(unblock);
		blockImage.setImageDrawable(getResources().getDrawable(unblock ? R.drawable.block : R.drawable.off_block));
	}

	/**
	 * The block button is enabled only when the controller already holds requests.
	 */
	private void loadShipments() {
		List requests = bluetoothController.getRequests();
		updateBlockButton(!requests.isEmpty());
		addShipments(requests);
	}

	private void loadSentFiles() {
		addShipments(database.getShipments(null));
	}

	/**
	 * The "isEmpty" tag records that emptyView has replaced the list, so the swap happens once.
	 * Android's addView throws IllegalStateException for a child that already has a parent. In
	 * onCreate with saved shipments, the list is still attached, so its addView throws and is
	 * caught, leaving the layout unchanged.
	 */
	final void updateEmptyView() {
		try {
			if (bodyLayout.getTag() == null && shipments.isEmpty()) {
				bodyLayout.removeView(shipmentsList);
				bodyLayout.addView(emptyView);
				bodyLayout.setTag("isEmpty");
			} else if (!shipments.isEmpty()) {
				bodyLayout.removeView(emptyView);
				bodyLayout.addView(shipmentsList);
				bodyLayout.setTag(null);
			}
		} catch (IllegalStateException ignored) {
		}
	}

	final void requestBluetoothVisibility() {
		// Accepting is switched off before the prompt, and onActivityResult reruns the state logic
		// once the answer arrives.
		bluetoothController.setAccepting(false);
		// Ask for 300 seconds of discoverability, answered in onActivityResult with request code 31
		BluetoothHelper.requestVisibility(this, 300, 31);
	}

	private void startServer() {
		// The button stays disabled until a later state update sets it again.
		disableBluetoothButton();
		bluetoothController.startServer();
	}

	private void stopServer() {
		bluetoothController.stopServer();
	}

	final void restartSending() {
		disableBluetoothButton();
		// SCAN_MODE_NONE sends updateBluetoothState down its last branch, which stops the server
		// and shows the disabled screen.
		BluetoothHelper.reset();
		updateBluetoothState(BluetoothAdapter.SCAN_MODE_NONE);
	}

	final void showCurrentFile() {
		// Reads the path from BluetoothHelper rather than from the controller's selected file.
		String filePath = BluetoothHelper.getCurrentFilePath();
		showFilePath(filePath);
	}

	/**
	 * Each status method sets the info text and the countdown icon, then the Bluetooth button.
	 * Only the file-not-selected and waiting screens leave the button in its enabled (stop) state.
	 */
	private void showServerBlocked() {
		setInfoText(getString(R.string.server_blocked));
		statusIcon = R.drawable.disable_antenna;
		statusTitle = getString(R.string.server_blocked);
		statusDescription = getString(R.string.server_blocked_starring);
		countdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
		updateBluetoothButton(false);
	}

	private void showFileNotSelected() {
		setInfoText(getString(R.string.file_not_selected));
		statusIcon = R.drawable.disable_antenna;
		statusTitle = getString(R.string.file_not_selected);
		statusDescription = getString(R.string.file_not_selected_description);
		countdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
		updateBluetoothButton(true);
	}

	private void showWaitingDownloads() {
		setInfoText(getString(R.string.waiting_downloads));
		statusIcon = R.drawable.enable_antenna;
		statusTitle = getString(R.string.bluetooth_enabled_and_visibile);
		statusDescription = getString(R.string.bluetooth_enabled_and_visibile_description);
		countdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
		updateBluetoothButton(true);
	}

	private void showBluetoothNotVisible() {
		setInfoText(getString(R.string.bluetooth_enabled_but_not_visible));
		statusIcon = R.drawable.warning_antenna;
		statusTitle = getString(R.string.bluetooth_no_visible);
		statusDescription = getString(R.string.bluetooth_enabled_but_not_visible_description);
		countdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
		updateBluetoothButton(false);
	}

	private void showBluetoothDisabled() {
		setInfoText(getString(R.string.bluetooth_disabled));
		statusIcon = R.drawable.disable_antenna;
		statusTitle = getString(R.string.bluetooth_disabled);
		statusDescription = getString(R.string.bluetooth_disabled_description);
		countdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0);
		updateBluetoothButton(false);
	}

	final void confirmRemoveCompleted() {
		DialogRegistry.show(this,
				getString(R.string.remove_completed_shipments),
				getString(R.string.sure_to_delete_the_completed_shipments),
				DialogIcon.fromResource(R.drawable.clear),
				null,
				null,
				null,
				new RemoveCompletedListener(this),
				null);
	}

	/**
	 * Despite its name, this returns true as soon as any entry has an id above zero, meaning it is
	 * stored in the database, and false for an empty list.
	 */
	final boolean hasPendingShipments() {
		for (final Object entry : shipments) {
			Shipment shipment = (Shipment) entry;
			if (shipment.getId() > 0) {
				return true;
			}
		}
		return false;
	}

	private void disableBluetoothButton() {
		// Shows the off icon while a server start or restart is in progress.
		bluetoothLayout.setEnabled(false);
		bluetoothImage.setImageDrawable(getResources().getDrawable(R.drawable.off_bluetooth));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 30 is the picker launched from handleIntentExtras. A cancelled pick does nothing,
		// while a successful pick with no paths shows a hint to use the app's own file explorer.
		if (requestCode == 30) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList filesPaths = null;
				if (data != null) {
					filesPaths = FilePicker.getResultList(data);
				}
				// data can be null on success, which is handled the same as an empty list.
				if (filesPaths == null || filesPaths.isEmpty()) {
					ToastUtils.showMessage(this, getString(R.string.operation_failed_use_our_file_explorer));
					return;
				}
				sendUris(filesPaths);
				return;
			}
			return;
		}
		if (requestCode == 31) {
			// The discoverability request answers with the granted duration
			if (resultCode == 300) {
				updateBluetoothState(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ToastUtils.showMessage(this, getString(R.string.accept_bluetooth_connection_to_send));
			}
			bluetoothRequestFlag.set(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (BluetoothController.sendingActive) {
			AdManager.loadBanner(this, adLayout, "YOUR_BANNER_AD_UNIT_ID");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sending);
		// Keeps the screen on while this activity is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The controller is attached and sendingActive set before any request can be shown, since
		// showRequestNotification checks that flag.
		bluetoothController = com.welvera.model.bluetooth.BluetoothController.attach(this, handler);
		com.welvera.model.bluetooth.BluetoothController.sendingActive = true;
		recycleLayout = (LinearLayout) findViewById(R.id.linearLayoutRecycle);
		blockLayout = (LinearLayout) findViewById(R.id.linearLayoutBlock);
		examineLayout = (LinearLayout) findViewById(R.id.linearLayoutExamine);
		bluetoothLayout = (LinearLayout) findViewById(R.id.linearLayoutBluetooth);
		filePathLayout = (LinearLayout) findViewById(R.id.linearLayoutFilePath);
		recycleImage = (ImageView) findViewById(R.id.imageViewRecycle);
		blockImage = (ImageView) findViewById(R.id.imageViewBlock);
		examineImage = (ImageView) findViewById(R.id.imageViewExamine);
		bluetoothImage = (ImageView) findViewById(R.id.imageViewBluetooth);
		fileImage = (ImageView) findViewById(R.id.imageViewFile);
		bodyLayout = (LinearLayout) findViewById(R.id.linearLayoutBody);
		filePathText = (TextView) findViewById(R.id.textViewFilePath);
		infoText = (TextView) findViewById(R.id.textViewInfo);
		countdownText = (TextView) findViewById(R.id.textViewCountdown);
		shipmentsList = (ListView) findViewById(R.id.listViewShipments);
		// The empty view is built in code rather than taken from the layout; updateEmptyView swaps
		// it with the list.
		emptyView = AppUtils.createEmptyView(this, getString(R.string.no_shipments));
		adLayout = (LinearLayout) findViewById(R.id.linearLayoutAd);
		shipments = new ArrayList();
		notificationHelper = new NotificationHelper(this);
		// The adapter shares the shipments list itself, so each change is followed by
		// notifyDataSetChanged.
		shipmentsAdapter = new ShipmentAdapter(this, shipments, notificationHelper);
		shipmentsList.setAdapter(shipmentsAdapter);
		shipmentsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		recycleLayout.setOnClickListener(new RecycleClickListener(this));
		blockLayout.setOnClickListener(new BlockClickListener(this));
		examineLayout.setOnClickListener(new ExamineClickListener(this));
		bluetoothLayout.setOnClickListener(new BluetoothClickListener(this));
		shipmentsList.setOnItemClickListener(new ShipmentClickListener(this));
		shipmentsList.setOnScrollListener(new ShipmentScrollListener(this));
		countdownText.setOnClickListener(new CountdownClickListener(this));

		requestNotifier = new DownloadRequestDialog(this,
				getString(R.string.shipment_requests),
				null,
				getString(R.string.send),
				null,
				new RequestAcceptListener(this),
				new RequestRejectListener(this));
		countdownText.setText("");
		filePathText.setSelected(true);
		filePathText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Hidden until showFilePath first reveals it.
		filePathLayout.setVisibility(View.GONE);
		startService(new Intent(this, BluetoothServerService.class));
		// The returned receiver is kept so onDestroy can unregister it.
		serviceReceiver = BluetoothHelper.register(this, new BluetoothStateListener(this));
		// Intent extras are handled before the lists load, and updateEmptyView runs only after
		// both the request and database entries are in.
		handleIntentExtras();
		loadShipments();
		loadSentFiles();
		updateEmptyView();
		AdManager.loadBanner(this, adLayout, "YOUR_BANNER_AD_UNIT_ID");
		// Interstitial shown at a random interval between one hour and one day
		AdManager.showInterstitial(this,
				"lastSendingPresentation",
				AppUtils.presentationInterval(3600000, 86400000),
				false,
				"YOUR_INTERSTITIAL_AD_UNIT_ID",
				new PresentationListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any state callback that arrives after this point returns early in updateBluetoothState.
		destroyed = true;
		BluetoothHelper.unregister(this, serviceReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with setPaused(false) in onResume.
		notificationHelper.setPaused(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unregister call in onStop, so a pause and resume keep one registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter("btaf-sending-activity-receiver"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again here because onStop clears it. The loop below depends on it, since
		// showRequestNotification throws when it is false.
		com.welvera.model.bluetooth.BluetoothController.sendingActive = true;
		com.welvera.model.bluetooth.BluetoothController.resumed = true;
		notificationHelper.setPaused(false);
		shipmentsAdapter.notifyDataSetChanged();
		showCurrentFile();
		requestNotifier.refresh();
		// Pending requests are refreshed and shown again silently, so returning to the screen does
		// not alert the user a second time.
		for (final Object shipmentRequest : bluetoothController.getPendingRequests()) {
			ShipmentRequest request = (ShipmentRequest) shipmentRequest;
			request.refresh();
			showRequestNotification(request, true);
		}
	}

	@Override
	protected void onStop() {
		// Cleared first, so nothing during the rest of the stop sequence treats the screen as
		// active.
		com.welvera.model.bluetooth.BluetoothController.sendingActive = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		com.welvera.model.bluetooth.BluetoothController.resumed = false;
		countdownText.setText("");
		filePathText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		super.onStop();
	}
}
