/*
 * Stands in for cpcl.PrinterHelper, the SDK of a Bluetooth CPCL label printer (a device).
 * portOpenBT opens a port to an address the default Bluetooth adapter knows; printBitmap "prints"
 * by writing the bitmap as a PNG into the printer's output folder (system property printer.dir,
 * default java.io.tmpdir/printer), numbered in print order: 1.png, 2.png, ...
 */
package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterHelper {
    private static BluetoothDevice port;

    /** 0 when connected, negative otherwise. Opening closes any earlier port. */
    public static synchronized int portOpenBT(Context context, String address) {
        port = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return -2;
        }
        port = adapter.getRemoteDevice(address);
        return 0;
    }

    /** Bytes written (> 0), or negative with no open port; a write that fails throws. */
    public static synchronized int printBitmap(int x, int y, int mode, Bitmap bitmap, int rotation,
                                               boolean compress, int compressMode) throws IOException {
        if (port == null) {
            return -1;
        }
        File dir = new File(System.getProperty("printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "printer").getPath()));
        dir.mkdirs();
        String[] printed = dir.list();
        File file = new File(dir, (printed == null ? 0 : printed.length) + 1 + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return -3;
            }
        }
        return (int) file.length();
    }
}
