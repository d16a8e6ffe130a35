package com.obsarel.ppycrm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Bluetooth discovery: each found device goes to DiscoveryCallback.succeed, the end of discovery
 * (or a discovery that cannot start) to DiscoveryCallback.fail. Results arrive later on the main
 * thread, so setDiscoveryCallback may be called right after doDiscovery. The app has one Bluetooth:
 * a new discovery takes the place of the one before, and only the latest callback gets the devices.
 */
public class Bluetooth {
    private static Bluetooth bluetooth;
    private Context context;
    private DiscoveryCallback callback;
    private BroadcastReceiver receiver;

    public static Bluetooth getBluetooth(Context context) {
        if (bluetooth == null) {
            bluetooth = new Bluetooth();
        }
        if (bluetooth.context != context) {
            // A receiver left on an earlier context goes with that context; here it is forgotten.
            bluetooth.context = context;
            bluetooth.receiver = null;
        }
        return bluetooth;
    }

    public void doDiscovery() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // As on Android, a broadcast still queued when this receiver went is dropped.
                if (receiver != this) {
                    return;
                }
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    callback.succeed(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    callback.fail();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
            // Posted, so the callback set by setDiscoveryCallback is in place when it runs.
            new Handler(Looper.getMainLooper()).post(() -> callback.fail());
        }
    }

    public void setDiscoveryCallback(DiscoveryCallback callback) {
        this.callback = callback;
    }

    public void stopDiscovery() {
        context.unregisterReceiver(receiver);
        receiver = null;
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    public interface DiscoveryCallback {
        void succeed(BluetoothDevice device);

        void fail();
    }
}
