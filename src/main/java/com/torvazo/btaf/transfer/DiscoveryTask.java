/*
 * Runs a timed Bluetooth inquiry and drives an icon animation from one main-thread Handler.
 * start() begins the adapter's discovery and posts tick, which reposts itself every FRAME_MS until
 * the elapsed frames reach the duration. cancel() removes the pending tick and stops discovery.
 * The running flag is shared by both paths: tick exits once it is cleared, and cancel reports
 * onFinished(false) only while it is still set, so a cancel after the timer has run out reports
 * nothing.
 */
package com.torvazo.btaf.transfer;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.types.DiscoveryListener;

/**
 * A timed Bluetooth inquiry: start() starts the scan, shows an animation frame through the
 * listener every FRAME_MS and reports onFinished(true) after DURATION_MS; cancel() stops it early
 * and reports onFinished(false). The listener is called on the UI thread.
 */
public class DiscoveryTask {

    private static final long FRAME_MS = 500;
    /**
     * 12000 / 500 gives 24 shown frames (frame 0 to 23). The tick that finds frame 24 ends the
     * search with onFinished(true).
     */
    private static final long DURATION_MS = 12000;

    private static final int[] LIGHT_FRAMES = {R.drawable.ic_bluetooth_searching, R.drawable.ic_bluetooth};
    private static final int[] DARK_FRAMES = {R.drawable.enable_antenna, R.drawable.disable_antenna};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int[] frames;
    private final DiscoveryListener listener;
    private int frame;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (frame * FRAME_MS >= DURATION_MS) {
                running = false;
                listener.onFinished(true);
                return;
            }
            // Frames cycle through the two-entry array: frame 0 shows the first icon, frame 1 the
            // second, and frame 2 the first again.
            listener.onProgress(frames[frame++ % frames.length]);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public DiscoveryTask(boolean darkTheme, DiscoveryListener listener) {
        this.frames = darkTheme ? DARK_FRAMES : LIGHT_FRAMES;
        this.listener = listener;
    }

    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.startDiscovery();
        }
        // Both fields are reset before the first tick is posted, so a restart counts the animation
        // and the duration from zero.
        running = true;
        frame = 0;
        handler.post(tick);
    }

    public void cancel() {
        // Removing the pending tick first stops further onProgress calls for this run.
        handler.removeCallbacks(tick);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (running) {
            running = false;
            // The listener is promised the UI thread, so a cancel made on another thread posts the
            // call to the handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onFinished(false);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(false);
                    }
                });
            }
        }
    }
}
