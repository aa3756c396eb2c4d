/*
 * A bound, sticky service that counts down the Bluetooth visibility timeout and reports the
 * remaining seconds to the activity through local broadcasts. startTimer clears any running
 * countdown, then scheduleCountdown broadcasts the current value and queues a one-shot
 * CountdownTask one second later. onCreate registers a Bluetooth receiver that onDestroy
 * unregisters, and onDestroy also cancels the countdown and stops the controller.
 */
package com.welvera.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvera.constants.IntentExtra;
import com.welvera.model.BluetoothHelper;
import com.welvera.model.bluetooth.BluetoothController;

import java.util.Timer;

public class BluetoothServerService extends Service {
	
    private final IBinder binder = new LocalBinder(this);    

    private Timer timer;    
    int remainingSeconds;
    
    boolean created;

    private BroadcastReceiver receiver;

    final void startTimer() {
    	// Stopping first keeps at most one Timer alive; the stop broadcasts 0 only if a timer was
    	// running.
    	stopTimer();
    	remainingSeconds = BluetoothHelper.getVisibilityTimeout();
    	// Timeouts above 300 seconds start no timer and send nothing, though remainingSeconds
    	// keeps that value; a timeout of 120 starts a countdown whose first broadcast is 120.
    	if (remainingSeconds <= 300) {
    		timer = new Timer();
    		scheduleCountdown();
    	}
    }

    final void stopTimer() {
    	if (timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    		remainingSeconds = 0;
    		broadcastRemaining();
    	}
    }
    
    final void scheduleCountdown() {
		broadcastRemaining();
		if (remainingSeconds > 0) {
			CountdownTask countdownTask = new CountdownTask(this);
			// A single delayed run, not a repeating one, so another step happens only if
			// scheduleCountdown is called again.
			timer.schedule(countdownTask, 1000L);
		}
    }
    
    private void broadcastRemaining() {
    	// Updates are dropped while the activity is not marked visible.
    	if (BluetoothController.activityVisible) {
			Intent intent = new Intent("btaf-sending-activity-receiver");
			// The action-id tells the receiver which action this is; the seconds go under the
			// first key of that action.
			intent.putExtra("action-id", IntentExtra.SET_VISIBILITY_TIMEOUT.id);
			intent.putExtra(IntentExtra.SET_VISIBILITY_TIMEOUT.keys[0], remainingSeconds);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        
        receiver = BluetoothHelper.registerBluetoothReceiver(this, new ServiceReceiver(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        BluetoothHelper.unregisterBluetoothReceiver(this, receiver);
        stopTimer();
        // The timer is stopped before the controller, so a visible activity receives 0 before
        // Bluetooth shuts down.
        BluetoothController.getInstance().stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

}
