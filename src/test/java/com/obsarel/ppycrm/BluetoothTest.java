package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String P1 = "00:11:22:33:44:01", P2 = "00:11:22:33:44:02";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.grantManifestPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Host.start().get();
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setAlias(name);
        return device;
    }

    /** The host's discovery: each device found in turn, then discovery's end. */
    static void report(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openBtAnswersTheDeviceFoundFirst() {
        Host.Reply reply = Host.call(activity, "jumpToAndroidOpenBT", null);
        BluetoothDevice p1 = device(P1, "Printer 1");
        report(p1, device(P2, "Printer 2"), p1);

        // The first new device ends the discovery and the answer.
        assertEquals("[{\"name\":\"Printer 1\",\"ip\":\"" + P1 + "\",\"status\":\"0\"}]", reply.value);
    }

    @Test
    public void devicesDialogListsEachDeviceOnceAndConnectsThePickedOne() {
        Host.Reply reply = Host.call(activity, "jumpToBlueToothDevicesVC", null);
        BluetoothDevice p1 = device(P1, "Printer 1");
        report(p1, device(P2, "Printer 2"), p1);

        SelectBtDialog dialog = activity.getDialog();
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_count)).getText().toString());
        ViewGroup rows = dialog.findViewById(R.id.rcy_content);
        assertEquals(2, rows.getChildCount());
        assertEquals("Printer 2", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_content)).getText().toString());
        rows.getChildAt(1).performClick();

        assertEquals("Printer 2", Host.await(reply, 3000).value);
        assertEquals("Bluetooth connection successful", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // The close button cancels: the dialog goes, no answer.
        Host.Reply closed = Host.call(activity, "jumpToBlueToothDevicesVC", null);
        activity.getDialog().findViewById(R.id.img_close).performClick();
        Host.run(200);
        assertFalse(activity.getDialog().isShowing());
        assertFalse(closed.done);
    }

    @Test
    public void openBtAfterPickingAPrinterAnswersTheDeviceFound() {
        Host.Reply picked = Host.call(activity, "jumpToBlueToothDevicesVC", null);
        BluetoothDevice p2 = device(P2, "Printer 2");
        report(device(P1, "Printer 1"), p2);
        ((ViewGroup) activity.getDialog().findViewById(R.id.rcy_content)).getChildAt(1).performClick();
        assertEquals("Printer 2", Host.await(picked, 3000).value);

        // The picker's discovery is replaced, so its callback no longer takes the devices first.
        Host.Reply reply = Host.call(activity, "jumpToAndroidOpenBT", null);
        report(p2, device("00:11:22:33:44:03", "Other"));
        assertEquals("[{\"name\":\"Printer 2\",\"ip\":\"" + P2 + "\",\"status\":\"0\"}]", reply.value);
    }

    @Test
    public void discoveryEndingEmptyStillAnswersAndLateDevicesAnswerNothing() {
        Host.Reply reply = Host.call(activity, "jumpToAndroidOpenBT", null);
        report();
        assertEquals("[]", reply.value);

        // No call is pending now: a device found later is not listed and nothing crashes.
        report(device(P1, "Printer 1"));
        assertTrue(activity.getResultList().isEmpty());

        // With Bluetooth access denied the call is answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("[]", Host.await(Host.call(activity, "jumpToAndroidOpenBT", null), 200).value);
    }

    @Test
    public void noAdapterShowsAToastAndAnswersNothing() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.Reply openBt = Host.call(activity, "jumpToAndroidOpenBT", null);
        assertEquals("No Bluetooth adapter found", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Host.Reply devices = Host.call(activity, "jumpToBlueToothDevicesVC", null);
        assertEquals("No Bluetooth adapter found", ShadowToast.getTextOfLatestToast());

        Host.run(200);
        assertNull(activity.getDialog());
        assertFalse(openBt.done || devices.done);
    }
}
