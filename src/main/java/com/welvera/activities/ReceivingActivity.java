/*
 * Runs the screen that receives files over Bluetooth. It lists incoming and stored downloads, runs
 * two kinds of device discovery, and turns download requests into list rows. Looper discovery is a
 * repeating search whose progress goes through setLooperState, which also redraws the looper
 * button; core discovery opens a dialog of located devices to pick from. connectToDevice stops
 * scanning and hands a socket to the connection manager, along with a callback that keeps the
 * looper state from before the attempt. ConnectionManager.active is set true in onCreate and
 * onResume and false in onStop, and handleDownloadRequest throws while it is false.
 */
package com.welvera.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvera.adapters.DevicesAdapter;
import com.welvera.adapters.DownloadsAdapter;
import com.welvera.beans.Device;
import com.welvera.beans.DownloadItem;
import com.welvera.beans.NotificationInfo;
import com.welvera.common.AppDirectories;
import com.welvera.common.AppUtils;
import com.welvera.common.ConfigOption;
import com.welvera.common.ConnectionCallback;
import com.welvera.common.DiscoveryType;
import com.welvera.common.FileUtils;
import com.welvera.common.LooperState;
import com.welvera.common.ToastUtils;
import com.welvera.model.BluetoothHelper;
import com.welvera.model.DeviceUtils;
import com.welvera.model.DownloadRequestDialog;
import com.welvera.model.ImageUtils;
import com.welvera.model.NotificationHelper;
import com.welvera.model.connection.ConnectionManager;
import com.welvera.model.connection.DownloadRequest;
import com.torvazo.ads.AdManager;
import com.torvazo.dialog.DialogAction;
import com.torvazo.dialog.DialogRegistry;
import com.torvazo.dialog.DialogView;
import com.torvazo.dialog.content.DetailItem;
import com.torvazo.dialog.content.DialogIcon;
import com.iodroidapps.btaf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Silences the warnings from the raw List fields, which are cast to typed lists where needed, as
 * in hasCompletedDownloads.
 */
@SuppressWarnings("unchecked")
public class ReceivingActivity extends BaseActivity
{
	/**
	 * Its icon is chosen by updateLooperButton from looperState: cancel while connecting or
	 * running, refresh otherwise.
	 */
	private LinearLayout looperDiscoveryButton;

    /**
     * Disabled by connectToDevice and re-enabled by hideLocatingDialog and by a refused Bluetooth
     * request; setLooperState reads its enabled flag to decide whether to switch to core
     * discovery.
     */
    private LinearLayout coreDiscoveryButton;

	private LinearLayout recycleButton;

	/**
	 * Holds either downloadsList or emptyView; a tag of "isEmpty" marks that the placeholder is
	 * attached.
	 */
	private LinearLayout bodyLayout;

	private ImageView looperDiscoveryIcon;

    private ImageView coreDiscoveryIcon;

	private ImageView recycleIcon;

	private TextView looperInfoView;

	private TextView locatingTextView;

	/**
	 * Hidden by setCountdown when its text is blank and it has no icon.
	 */
	private TextView countdownView;

	private ListView downloadsList;

    private TextView emptyView;

    private LinearLayout adLayout;

	DevicesAdapter devicesAdapter;

	/**
	 * Backing list of devicesAdapter; its size drives the locating dialog title, the refresh
	 * button and whether runDiscovery scans again.
	 */
	List locatedDevices;

	DownloadsAdapter downloadsAdapter;

	/**
	 * Backing list of downloadsAdapter; items with an id above zero are treated as finished
	 * downloads, all others as still in progress.
	 */
	List downloads;

	ConnectionManager connectionManager;

	DialogView locatingDialog;

	Button refreshButton;

	private BroadcastReceiver discoveryReceiver;

	private BroadcastReceiver stateReceiver;

	/**
	 * Decides which request code, scan timer task and dialog behaviour are used; setDiscoveryType
	 * accepts only LOOPER or CORE.
	 */
	DiscoveryType discoveryType;

	NotificationHelper notificationHelper;

	private DownloadRequestDialog requestDialog;

	/**
	 * Replaced by restartScanTimer each time, after the previous timer is cancelled.
	 */
	private Timer scanTimer;

	/**
	 * Set by stopAllDiscovery and cleared by onDiscoveryCanceled.
	 */
	boolean discoveryCancelled;

	/**
	 * True after hideLocatingDialog, false once showLocatingDialog runs.
	 */
	boolean locatingShown;

    /**
     * Written only by setLooperState; connectToDevice passes the previous value to its callback.
     */
    LooperState looperState;

	int unusedCounter;

    boolean discoveryPending;

	/**
	 * Passed to ConnectionManager.create; connectToDevice also posts what 3 to it, with the device
	 * signal as arg1 and the device name as obj.
	 */
	final Handler handler = new ReceivingHandler(this);

	/**
	 * Blank text with an icon shows only the icon; an icon of 0 hides the countdown view.
	 */
	private void setCountdownIcon(final int icon)
	{
		setCountdown("", icon);
	}

	/**
	 * A device that is already connected only produces a toast in core mode; looper mode ignores
	 * it silently.
	 */
	private void connectToDevice(final BluetoothDevice device)
	{
		final String deviceName = DeviceUtils.getName(ReceivingActivity.this, device);

		final String deviceAddress = device.getAddress();

		if(connectionManager.isConnected(deviceAddress))
		{
            if(discoveryType.isCore())
            {
                ToastUtils.showToast(ReceivingActivity.this, getString(R.string.device_already_connected) + " (" + deviceName + ")");
            }
        }
		else
		{
            // Must come before setLooperState, which checks isCoreButtonEnabled() for non-idle
            // states that are not running and, seeing it disabled, calls setDiscoveryType(CORE).
            updateCoreButton(false);

            // Captured before the state change so the callback receives the state that held before
            // CONNECTING.
            LooperState oldState = looperState;

			setLooperState(LooperState.CONNECTING);

			ConnectionCallback connectionCb = new ConnectionCallbackImpl(ReceivingActivity.this, oldState);

			// Stopping the scan and its timer keeps scan ticks from restarting discovery while the
			// socket is being opened.
			BluetoothHelper.stopScan();

            cancelScanTimer();

            int signal = DeviceUtils.getSignal(device);

			handler.obtainMessage(3, signal, 0, deviceName).sendToTarget();

			// A null socket means the connection could not be made; the callback is told directly,
			// then core mode shows a toast and looper mode searches again.
			BluetoothSocket socket = connectionManager.connect(device);

			if(socket != null)
			{
				connectionManager.connectSocket(socket, discoveryType, connectionCb);
			}
			else
			{
				connectionCb.onConnectionFailed();

				if(discoveryType.isCore())
                {
                    ToastUtils.showToast(ReceivingActivity.this, getString(R.string.can_not_connect_to_device) + " (" + deviceName + ")");
                }
				else if(discoveryType.isLooper())
                {
                    runDiscovery();
                }
			}
		}
	}
	
	/**
	 * Names are resolved against AppDirectories.root, the same folder buildDetails checks for
	 * availability.
	 */
	private Bitmap loadBitmap(final String fileName)
	{
		return ImageUtils.loadBitmap(this, new File(AppDirectories.root, fileName));
	}
	
	/**
	 * The order must match buildMenuLabels: Details, Open only when the id is above zero, then
	 * Remove. An item with id 0 yields [Details, Remove], matching the labels [details,
	 * download_cancel].
	 */
	private DialogAction[] buildMenuItems(final DownloadItem item, final Bitmap image)
	{
		final List actions = new ArrayList();

        actions.add(new DetailsAction(this, image, item));
		
		if(item.getId() > 0)
		{
            actions.add(new OpenAction(this, item));
		}

		actions.add(new RemoveAction(this, item, item.getId() > 0));

		return (DialogAction[])AppUtils.toArray(actions, new DialogAction[actions.size()]);
	}
	
	/**
	 * A finished download gets three labels (details, open, remove from list); one in progress
	 * gets two (details, cancel download).
	 */
	private String[] buildMenuLabels(final boolean isDownloaded)
	{
		final List labels = new ArrayList();
		
		labels.add(getString(R.string.details));

		if(isDownloaded)
		{
			labels.add(getString(R.string.open));
		}

		if(isDownloaded)
		{
			labels.add(getString(R.string.remove_from_list));
		}
		else
		{
			labels.add(getString(R.string.download_cancel));
		}

		return (String[])AppUtils.toArray(labels, new String[labels.size()]);
	}

	/**
	 * The bitmap is loaded once and shared by the dialog icon and the details action.
	 */
	private void showDownloadMenu(final DownloadItem item)
	{
		final Bitmap image = loadBitmap(item.getFileName());
		
		final String[] labels = buildMenuLabels(item.getId() > 0);
		
		final DialogAction[] actions = buildMenuItems(item, image);
		
		DialogRegistry.showMenu(ReceivingActivity.this, item.getFileName(), DialogIcon.fromBitmap(image), labels, -1, true, actions);
	}

	/**
	 * For a finished item, the database row and the list entry are removed and the empty view and
	 * recycle button are refreshed. For one in progress, the matching request is cancelled by
	 * device address and the row is left in the list; nothing happens if no request matches.
	 */
	private void applyDownloadAction(final DownloadItem item, final boolean isDownloaded)
	{
		if(isDownloaded)
		{
            DatabaseHelper.deleteDownload(item.getId());
			downloads.remove(item);
			downloadsAdapter.notifyDataSetChanged();
			updateListState();
			updateRecycleButton(hasCompletedDownloads());
		}
		else
		{
			DownloadRequest request = connectionManager.findRequest(item.getAddress());

			if(request != null)
			{
				request.cancel();
			}
		}
	}

	/**
	 * A looper type also moves looper state to RUNNING; a core type goes straight on; any other
	 * type throws. Then the pending flag is cleared, the connection manager is told, and scanning
	 * begins through startDiscovery.
	 */
	private void setDiscoveryType(final DiscoveryType discoveryType)
	{
		this.discoveryType = discoveryType;

		if(discoveryType.isLooper())
		{
            setLooperState(LooperState.RUNNING);
        }
		else if(!discoveryType.isCore())
		{
            throw new IllegalArgumentException("Invalid discovery type: " + discoveryType);
        }

        discoveryPending = false;

		connectionManager.startDiscovery(discoveryType);

		startDiscovery();
	}

	/**
	 * Each state change clears the countdown and sets the looper info text; an enum value not
	 * handled here throws.
	 */
	private void setLooperState(final LooperState newState)
	{
        looperState = newState;

		setCountdown("", 0);

		switch(newState)
		{
			case CANCELING:
			{
				looperInfoView.setText(getString(R.string.canceling_search));
                break;
			}
			case RUNNING:
            {
                looperInfoView.setText(getString(R.string.searching_shipments));
                break;
            }
			case COMPLETED:
			{
				looperInfoView.setText(getString(R.string.shipping_completed_search));
                break;
			}
			case CANCELLED:
			{
                looperInfoView.setText(getString(R.string.refresh_to_look_shipments));
				break;
			}
			case CONNECTING:
			{
                looperInfoView.setText(getString(R.string.attempting_connection));
                break;
			}
            default:
            {
                throw new IllegalArgumentException("Unknown looper state: " + newState);
            }
		}

		// CONNECTING and RUNNING are not idle; leaving RUNNING for CONNECTING with the core button
		// disabled switches to core discovery, which itself calls back here through
		// setDiscoveryType. Every state updates the looper button, so idle states show refresh.
		if(!newState.isIdle())
		{
            if(!newState.isRunning() && !isCoreButtonEnabled())
			{
				setDiscoveryType(DiscoveryType.CORE);
			}
		}

		// The button is re-enabled for every state; only its icon differs, via updateLooperButton.
		updateLooperButton(true);
	}

	/**
	 * Throws when the activity is not active. With download confirmation on, it plays the
	 * configured sound, tone and vibration and queues the request in requestDialog; otherwise it
	 * accepts the request at once through reclaimDownload.
	 */
	private void handleDownloadRequest(final DownloadRequest request)
	{
        if(!ConnectionManager.active)
        {
            throw new IllegalStateException("The user is outside ReceivingActivity");
        }

        final SQLiteDatabase db = null;

		if(DatabaseHelper.getOption(db, ConfigOption.CONFIRM_DOWNLOAD).isEnabled())
		{
            AppUtils.playNotification(ReceivingActivity.this, DatabaseHelper.getOption(db, ConfigOption.SOUND), DatabaseHelper.getOption(db, ConfigOption.NOTIFICATION_TONE), DatabaseHelper.getOption(db, ConfigOption.VIBRATION));

            String fileName = request.getTitle();

			try
			{
				// Takes the second space-separated word of the title, so "Sending photo.jpg" gives
				// "photo.jpg". A title without a space throws ArrayIndexOutOfBoundsException,
				// which is swallowed, and the full title stays.
				fileName = request.getTitle().split(" ")[1];
			}
			catch(Exception e)
			{

            }

			final String title = request.getFileName();

			final String description = request.getDeviceName() + " - " + fileName;

			final Bitmap image = loadBitmap(request.getFileName());

			final NotificationInfo info = new NotificationInfo(title, description, image);


			// The sender's address and name travel with the dialog entry, so the request can be
			// matched when the user answers.
			info.put("deviceAddress", request.getDeviceAddress());

			info.put("deviceName", request.getDeviceName());

			requestDialog.show(info);
		}
		else
		{
			reclaimDownload(request);
		}
	}

	/**
	 * The view is hidden only when the text is blank after trimming and icon is 0; e.g. ("", 0)
	 * hides it, (" 5", 0) shows it.
	 */
	private void setCountdown(final String text, final int icon)
	{
        countdownView.setText(text);

		countdownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		
		countdownView.setVisibility(text.trim().equals("") && icon == 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Appends at the end of the list, unlike reclaimDownload, which inserts at the front.
	 */
	private void addDownloads(final List downloads)
	{
		this.downloads.addAll(downloads);

		downloadsAdapter.notifyDataSetChanged();
		updateRecycleButton(hasCompletedDownloads());
	}

	/**
	 * Linear search that returns the first item whose address equals deviceAddress, skips items
	 * with a null address, and returns null when none match.
	 */
	private DownloadItem findDownloadByAddress(final String deviceAddress)
	{
		Iterator i = downloads.iterator();

        DownloadItem item;

		while(i.hasNext())
		{
			item = (DownloadItem)i.next();
			
			if(item.getAddress() != null && item.getAddress().equals(deviceAddress))
			{
				return item;
			}
		}
		
		return null;
	}

	/**
	 * Rows in order: name, size (only when the file exists under root), device, date, state,
	 * availability. Availability follows the same file.exists() check as size.
	 */
	private List buildDetails(final DownloadItem item)
	{
		final List details = new ArrayList();

		boolean available = false;

		details.add(new DetailItem(getString(R.string.name), item.getFileName()));

		final File file = new File(AppDirectories.root, item.getFileName());

		if(file.exists())
		{
			available = true;

			final String size = FileUtils.getReadableSize(file);

			details.add(new DetailItem(getString(R.string.size), size));
		}

		final Device device = item.getDevice();

		details.add(new DetailItem(getString(R.string.device), DeviceUtils.getDisplayName(this, device), DeviceUtils.getSummary(device)));

		details.add(new DetailItem(getString(R.string.date_of_entry), item.getDate()));

		final String state = item.getState();

		details.add(new DetailItem(getString(R.string.state), state));

		final String availability = available ? getString(R.string.available_in_container_file) : getString(R.string.not_available_in_container_file);

		details.add(new DetailItem(getString(R.string.availability), availability));

		return details;
	}

	private void setLocatingIcon(final int icon)
	{
        setLocatingText("", icon);
	}

	/**
	 * The new row goes to the top of the list and the empty view is swapped out before the
	 * transfer starts. If start throws, the request is cancelled and logged, but its row stays in
	 * the list.
	 */
	private void reclaimDownload(final DownloadRequest request)
	{
        request.setNotified(false);

		final DownloadItem item = request.toDownloadItem();

		downloads.add(0, item);

		downloadsAdapter.notifyDataSetChanged();

        updateListState();

		try
		{
			request.start();
		}
		catch(Exception e)
		{
			request.cancel();
            Log.e("ReceivingActivity", "reclaim error", e);
		}
	}

	/**
	 * The text sits centred over the device list, with the icon drawn to its right.
	 */
	final void setLocatingText(final String text, final int icon)
	{
		locatingTextView.setText(text);

		locatingTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
	}

	/**
	 * Disabled shows off_cancel; enabled shows cancel while connecting or running and refresh
	 * otherwise.
	 */
	private void updateLooperButton(final boolean enabled)
	{
        looperDiscoveryButton.setEnabled(enabled);

		final int icon = enabled ? (looperState.isConnecting() || looperState.isRunning() ? R.drawable.cancel : R.drawable.refresh) : R.drawable.off_cancel;

		looperDiscoveryIcon.setImageDrawable(getResources().getDrawable(icon));
	}

	/**
	 * Clears the notified flag before cancelling, matching what reclaimDownload does before
	 * starting.
	 */
	private void discardRequest(final DownloadRequest request)
	{
        request.setNotified(false);

		request.cancel();
	}

	private void updateCoreButton(final boolean enabled)
	{
        coreDiscoveryButton.setEnabled(enabled);

		final int icon = enabled ? R.drawable.device_selection : R.drawable.off_device_selection;

		coreDiscoveryIcon.setImageDrawable(getResources().getDrawable(icon));
	}

	/**
	 * Callers pass hasCompletedDownloads(), so the clear button is active only while at least one
	 * finished item is listed.
	 */
	final void updateRecycleButton(final boolean enabled)
	{
		recycleButton.setEnabled(enabled);

		final int icon = enabled ? R.drawable.clear : R.drawable.off_clear;

		recycleIcon.setImageDrawable(getResources().getDrawable(icon));
	}

	/**
	 * Builds the dialog once: a full-size device list with the status text centred over it. The
	 * dialog cannot be cancelled or dismissed by a click, and refresh stays disabled until
	 * updateLocatingTitle sees a located device. It must run before runDiscovery or
	 * updateLocatingTitle, which use locatedDevices and locatingDialog.
	 */
	private void setupLocatingDialog()
	{
		locatedDevices = new ArrayList();

		devicesAdapter = new DevicesAdapter(ReceivingActivity.this, locatedDevices);

		final RelativeLayout contentView = new RelativeLayout(ReceivingActivity.this);

		final ListView deviceList = new ListView(ReceivingActivity.this);

		deviceList.setAdapter(devicesAdapter);

		deviceList.setCacheColorHint(Color.TRANSPARENT);

		deviceList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		deviceList.setOnItemClickListener(new ItemClickListener(this));

		contentView.addView(deviceList, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		locatingTextView = new TextView(ReceivingActivity.this);

		contentView.addView(locatingTextView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locatingTextView.getLayoutParams();
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		locatingDialog = DialogRegistry.create(ReceivingActivity.this, getString(R.string.locating_devices), contentView, false);
		
		locatingDialog.setCancelable(false);

		locatingDialog.setDismissOnClick(false);
		
		locatingDialog.setNegativeIsFinally(true);

		refreshButton = locatingDialog.addButton(getString(R.string.refresh), new RefreshClickListener(this));

		refreshButton.setEnabled(false);

		locatingDialog.setOnCancelListener(new LocatingCancelListener(this));
	}

	/**
	 * Called before loadDatabaseDownloads, so live transfers come ahead of stored rows in the
	 * list.
	 */
	private void loadConnectionDownloads()
	{
		addDownloads(connectionManager.getDownloads());
	}

	private void loadDatabaseDownloads()
	{
        addDownloads(DatabaseHelper.loadDownloads((SQLiteDatabase)null));
	}

	// Swaps the downloads list and the empty placeholder inside the body layout
	final void updateListState()
	{
        // When downloads is non-empty and the list is already attached, addView throws
        // IllegalStateException because the view already has a parent; the catch takes that case.
        try
        {
            if(bodyLayout.getTag() == null && downloads.isEmpty())
            {
                bodyLayout.removeView(downloadsList);
                bodyLayout.addView(emptyView);
                bodyLayout.setTag("isEmpty");
            }
            else if(!downloads.isEmpty())
            {
                bodyLayout.removeView(emptyView);
                bodyLayout.addView(downloadsList);
                bodyLayout.setTag(null);
            }
        }
        catch(IllegalStateException e)
        {

        }
	}

	/**
	 * With Bluetooth off, the dialog is hidden and the user is asked to enable it using the type's
	 * request code; onActivityResult then resumes or gives up.
	 */
	final void startDiscovery()
	{
		if(BluetoothHelper.isEnabled())
		{
			runDiscovery();
		}
		else
        {
            if(locatingDialog.isShown())
            {
                hideLocatingDialog();
            }

            BluetoothHelper.requestEnable(ReceivingActivity.this, discoveryType.requestCode());
        }
	}

    /**
     * Core mode shows the locating dialog. Looper mode always rescans, but core mode rescans only
     * while no devices are located, so reopening the dialog keeps earlier results. Stopping before
     * starting restarts a scan already running.
     */
    final void runDiscovery()
    {
        if(discoveryType.isCore())
        {
            showLocatingDialog();
        }

        final boolean scanNow = discoveryType.isLooper() || locatedDevices.isEmpty();

        if(scanNow)
        {
            BluetoothHelper.stopScan();
            BluetoothHelper.startScan();
            restartScanTimer();
        }
    }

    /**
     * The dialog is shown only when it is not already up; the title is refreshed either way.
     */
    private void showLocatingDialog()
    {
        locatingShown = false;

        if(!locatingDialog.isShown())
        {
            locatingDialog.show();
        }

        updateLocatingTitle();
    }

    /**
     * Clears the status text and sets the title from the count; e.g. three devices give the
     * n_devices_located text followed by " (3)". Refresh is enabled only when at least one device
     * is listed.
     */
    final void updateLocatingTitle()
    {
        setLocatingText("", 0);

        if(refreshButton != null)
        {
            refreshButton.setEnabled(!locatedDevices.isEmpty());
        }

        if(locatedDevices.isEmpty())
        {
            locatingDialog.setTitle(getString(R.string.locating_devices));
        }
        else
        {
            locatingDialog.setTitle(getString(R.string.n_devices_located) + " (" + locatedDevices.size() + ")");
        }
    }

	/**
	 * Re-enables the core button, which connectToDevice disabled.
	 */
	final void hideLocatingDialog()
	{
        locatingShown = true;

        updateCoreButton(true);

		locatingDialog.hide();
	}
	
	/**
	 * A new Timer is made each time because a cancelled java.util.Timer throws
	 * IllegalStateException when asked to schedule again.
	 */
	private void restartScanTimer()
	{
        cancelScanTimer();

        scanTimer = new Timer();

		if(discoveryType.isCore())
		{
            scheduleCoreScan();
		}
		else if(discoveryType.isLooper())
		{
            scheduleLooperScan();
		}
	}
	
	/**
	 * purge drops the cancelled tasks; the field keeps the dead timer until restartScanTimer
	 * replaces it.
	 */
	private void cancelScanTimer()
	{
		if(scanTimer != null)
		{
            scanTimer.cancel();
            scanTimer.purge();
		}
	}

    // Polls again after a short delay while the scan is still pending
    final void scheduleLooperScan()
    {
        // While BluetoothHelper.pendingCount is above zero, a task runs 150 ms later on the timer
        // thread; otherwise the UI task goes through runOnUiThread, since views may only be
        // touched on that thread.
        if(BluetoothHelper.pendingCount > 0)
        {
            final LooperScanTask task = new LooperScanTask(this);

            scanTimer.schedule(task, 150);
        }
        else
        {
            runOnUiThread(new LooperScanUiTask(this));
        }
    }

    /**
     * Same pattern as scheduleLooperScan, with the core task pair.
     */
    final void scheduleCoreScan()
    {
        if(BluetoothHelper.pendingCount > 0)
        {
            final CoreScanTask task = new CoreScanTask(this);

            scanTimer.schedule(task, 150);
        }
        else
        {
            runOnUiThread(new CoreScanUiTask(this));
        }
    }

    /**
     * A running search moves to CANCELING here; CANCELLED follows only through
     * onDiscoveryCanceled. Connections are dropped and scanning stops.
     */
    final void stopAllDiscovery()
    {
        if(looperState.isRunning())
        {
            setLooperState(LooperState.CANCELING);
        }

        connectionManager.cancelAll();

        discoveryCancelled = true;

        BluetoothHelper.stopScan();
    }
	
	/**
	 * CANCELLED shows the refresh prompt, and updateLooperButton shows the refresh icon.
	 */
	final void onDiscoveryCanceled()
	{
		discoveryCancelled = false;

		setLooperState(LooperState.CANCELLED);
	}

	/**
	 * Only asks for confirmation; ClearClickListener handles the answer.
	 */
	final void showClearDialog()
	{
		DialogRegistry.showConfirmation(this, getString(R.string.remove_completed_downloads), getString(R.string.sure_to_delete_the_completed_downloads), DialogIcon.fromResource(R.drawable.clear), null, null, null, new ClearClickListener(this), null);
	}

	/**
	 * True as soon as one item has an id above zero; false for an empty list.
	 */
	final boolean hasCompletedDownloads()
	{
		for (final DownloadItem item : (List<DownloadItem>) downloads)
        {
            if(item.getId() > 0)
            {
                return true;
            }
        }

		return false;
	}

    final boolean isCoreButtonEnabled()
    {
        return coreDiscoveryButton.isEnabled();
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// A refused core request re-enables the core button, and a toast appears only for
		// RESULT_CANCELED. A refused looper request ends the search in CANCELLED state. Other
		// request codes are ignored.
		if(requestCode == DiscoveryType.CORE.requestCode())
		{
			if(resultCode == RESULT_OK)
			{
                runDiscovery();
			}
			else
            {
                updateCoreButton(true);

                if(resultCode == RESULT_CANCELED)
                {
                    ToastUtils.showToast(ReceivingActivity.this, getString(R.string.accept_bluetooth_connection_to_search_devices));
                }
            }
		}
		else if(requestCode == DiscoveryType.LOOPER.requestCode())
		{
			if(resultCode == RESULT_OK)
			{
                runDiscovery();
			}
			else
            {
                onDiscoveryCanceled();

                if(resultCode == RESULT_CANCELED)
                {
                    ToastUtils.showWarning(ReceivingActivity.this, getString(R.string.accept_bluetooth_connection_to_download));
                }
            }
		}
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reloads the banner into adLayout after a configuration change, but only while the
        // activity is active.
        if(ConnectionManager.active)
        {
            AdManager.loadBanner(ReceivingActivity.this, adLayout, "YOUR_BANNER_AD_UNIT_ID");
        }
    }
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Order matters: views are looked up before setupLocatingDialog and setLooperState write
		// to them, looperState is set before anything reads it, and connectionManager exists
		// before the list is filled from it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.receiving);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		connectionManager = ConnectionManager.create(this, handler);

        // Set before the initial loads, so request handling does not throw during startup.
        ConnectionManager.active = true;

		looperDiscoveryButton = (LinearLayout) findViewById(R.id.linearLayoutLooperDiscovery);

        coreDiscoveryButton = (LinearLayout) findViewById(R.id.linearLayoutCoreDiscovery);

		recycleButton = (LinearLayout) findViewById(R.id.linearLayoutRecycle);
		
		bodyLayout = (LinearLayout) findViewById(R.id.linearLayoutBody);

		looperDiscoveryIcon = (ImageView) findViewById(R.id.imageViewLooperDiscovery);

        coreDiscoveryIcon = (ImageView) findViewById(R.id.imageViewCoreDiscovery);

		recycleIcon = (ImageView) findViewById(R.id.imageViewRecycle);

		looperInfoView = (TextView) findViewById(R.id.textViewLooperDiscoveryInfo);

		countdownView = (TextView) findViewById(R.id.textViewLooperDiscoveryCountdown);

		downloadsList = (ListView) findViewById(R.id.listViewDownloads);

        emptyView = AppUtils.createEmptyView(ReceivingActivity.this, getString(R.string.no_downloads));

        adLayout = (LinearLayout) findViewById(R.id.linearLayoutAd);

        downloads = new ArrayList();

		notificationHelper = new NotificationHelper(ReceivingActivity.this);

		downloadsAdapter = new DownloadsAdapter(ReceivingActivity.this, downloads, notificationHelper);

		downloadsList.setAdapter(downloadsAdapter);

		downloadsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		looperDiscoveryButton.setOnClickListener(new LooperDiscoveryClickListener(this));

        coreDiscoveryButton.setOnClickListener(new CoreDiscoveryClickListener(this));

		recycleButton.setOnClickListener(new RecycleClickListener(this));

		downloadsList.setOnItemClickListener(new DownloadItemClickListener(this));

		downloadsList.setOnScrollListener(new DownloadsScrollListener(this));
		
		requestDialog = new DownloadRequestDialog(ReceivingActivity.this, getString(R.string.download_requests), null, getString(R.string.download), null, new DownloadAcceptListener(this), new DownloadRejectListener(this));

		discoveryReceiver = BluetoothHelper.registerDiscovery(ReceivingActivity.this, new DiscoveryReceiverListener(this));

        stateReceiver = BluetoothHelper.registerState(ReceivingActivity.this, new StateReceiverListener(this));

        setupLocatingDialog();

		setLooperState(LooperState.CANCELLED);

		loadConnectionDownloads();

        loadDatabaseDownloads();

        updateListState();

		// Looper discovery starts automatically only when the matching option is enabled;
		// otherwise the screen waits in CANCELLED state.
		if(DatabaseHelper.getOption(null, ConfigOption.AUTOMATIC_DEVICE_DISCOVERY).isEnabled())
		{
			setDiscoveryType(DiscoveryType.LOOPER);
		}

        AdManager.loadBanner(ReceivingActivity.this, adLayout, "YOUR_BANNER_AD_UNIT_ID");

        // Interstitial shown at a random interval between one hour and one day
        AdManager.showInterstitial(ReceivingActivity.this, "lastReceivingPresentation", AppUtils.randomBetween(3600000, 86400000), false, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdLoadListener(this));
	}

	@Override
	protected void onDestroy()
	{
        super.onDestroy();

        // Receivers are unregistered first, so no discovery broadcasts arrive while
        // stopAllDiscovery and cancelScanTimer shut things down.
        BluetoothHelper.unregisterDiscovery(ReceivingActivity.this, discoveryReceiver);

		BluetoothHelper.unregisterState(ReceivingActivity.this, stateReceiver);

		stopAllDiscovery();

		cancelScanTimer();
	}

	@Override
	public void onPause()
	{
        super.onPause();

        // Notifications are held while the screen is in the background; onResume releases them.
        notificationHelper.setSuspended(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        // Restored here because onStop clears it when the screen leaves view.
        ConnectionManager.active = true;

        notificationHelper.setSuspended(false);

		downloadsAdapter.notifyDataSetChanged();

        // Requests that arrived while the screen was away are handled now, each shown in the
        // dialog or accepted, depending on the confirmation option.
        final List requests = connectionManager.getRequests();

		for(final Iterator i = requests.iterator(); i.hasNext();)
		{
			handleDownloadRequest((DownloadRequest)i.next());
		}
	}

	@Override
	protected void onStop()
    {
        // Cleared before super.onStop, so any later handleDownloadRequest call throws instead of
        // showing a dialog.
        ConnectionManager.active = false;

		super.onStop();
	}
}
