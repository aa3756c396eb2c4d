/*
 * Runs a bound, sticky service that watches the Bluetooth scan mode and counts down the seconds of
 * discoverability left. The receiver registered in onCreate shuts the Bluetooth server down when
 * scanning turns off. It starts a countdown on entering discoverable mode and stops it on leaving.
 * The timer and remaining seconds are shared with timer threads, so the countdown methods are
 * synchronized on the service and each tick locks it too. onDestroy unregisters the receiver,
 * stops the countdown and shuts the server down.
 */
package com.torvazo.btaf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.ui.SettingCommand;
import com.torvazo.common.Logger;
import com.torvazo.common.chooser.Callbacks;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothServerService extends Service {

	private final IBinder binder = new LocalBinder();

	/**
	 * Has no members, so binding gives clients only a connection to the service.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * True from creation until the receiver handles its first discoverable event.
	 */
	private boolean justCreated;
	private Timer countdownTimer;
	private int remainingSeconds;
	private BroadcastReceiver visibilityReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		justCreated = true;
		visibilityReceiver = BluetoothHelper.registerScanModeReceiver(this, new Callbacks.BiConsumer<Integer, Integer>() {

			@Override
			public void accept(Integer previous, Integer current) {

				if (current == BluetoothAdapter.SCAN_MODE_NONE) BluetoothServer.shutdown();

				// Starts a countdown when the device becomes discoverable; justCreated lets the
				// first discoverable event after creation restart it even if the previous mode was
				// discoverable too.
				if (current == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE && (justCreated || previous != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
					justCreated = false;
					startCountdown();
				} else if (current != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) stopCountdown();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.info("LocalService", "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BluetoothHelper.unregisterReceiver(this, visibilityReceiver);
		stopCountdown();
		BluetoothServer.shutdown();
	}

	private synchronized void startCountdown() {
		stopCountdown();
		remainingSeconds = BluetoothHelper.getVisibilityTimeout();
		// Timeouts above 300 seconds get no countdown. For example, 120 broadcasts 120, 119 and so
		// on down to 0, one value per second.
		if (remainingSeconds <= 300) {
			countdownTimer = new Timer();
			scheduleTick();
		}
	}

	/**
	 * Broadcasts 0 only if a countdown was running, so listeners see it end.
	 */
	private synchronized void stopCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer.purge();
			countdownTimer = null;
			remainingSeconds = 0;
			broadcastRemaining();
		}
	}

	/**
	 * Broadcasts the current value, then schedules one tick a second later that decrements and
	 * calls back here. At 0 it broadcasts 0 and schedules nothing, leaving the timer set until
	 * stopCountdown.
	 */
	private synchronized void scheduleTick() {

		broadcastRemaining();

		if (remainingSeconds > 0) {
			final Timer timer = countdownTimer;
			TimerTask tick = new TimerTask() {
				@Override
				public void run() {
					synchronized (BluetoothServerService.this) {
						// A countdown stopped or restarted meanwhile owns no more ticks.
						if (timer != countdownTimer) return;
						remainingSeconds--;
						scheduleTick();
					}
				}
			};

			countdownTimer.schedule(tick, 1000);
		}
	}

	private void broadcastRemaining() {
		// Nothing is sent while the server is disabled. Listeners get the SET_VISIBILITY_TIMEOUT
		// code as action-id and the seconds under its first key.
		if (BluetoothServer.enabled) {
			Intent intent = new Intent("btaf-shipment-activity-receiver");
			intent.putExtra("action-id", SettingCommand.SET_VISIBILITY_TIMEOUT.code);
			intent.putExtra(SettingCommand.SET_VISIBILITY_TIMEOUT.keys[0], remainingSeconds);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
