/*
 * Exercises label printing end to end. setUp points the "printer.dir" system property at a
 * temporary folder, grants the manifest permissions, starts MainActivity and makes the Bluetooth
 * listing find a device aliased P1, so that print calls naming P1 find a printer. Print requests
 * arrive as Dart method calls through Host, and the tests give each print dialog's window focus
 * with focusDialog before waiting on the reply. Each label written to the folder is a numbered
 * PNG, which printed() decodes back to QR text so that content and order can be checked. Other
 * tests cover the count and ID lines, unknown printers, the position dialog's callback, and a
 * printer path that cannot be written.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cpcl.PrinterHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own folder. tearDown clears the property so it does not carry over
        // into other tests.
        dir = tmp.newFolder("printer");
        System.setProperty("printer.dir", dir.getPath());
        Host.grantManifestPermissions();
        activity = Host.start().get();
        // The Dart side lists the devices first; the host's adapter finds printer P1.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This reply stays pending until a device is found.
        Host.Reply reply = Host.call(activity, "jumpToAndroidOpenBT", null);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setAlias("P1");
        // Broadcasting ACTION_FOUND with the device is how the host's discovery learns of P1.
        // Idling the main looper lets the receiver run, and the reply then carries a JSON listing
        // with its name.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(reply.value).contains("\"name\":\"P1\""));
    }

    @After
    public void tearDown() {
        System.clearProperty("printer.dir");
    }

    /** The shown dialog's window gains focus once it is laid out (Glide loads the icon meanwhile). */
    private void focusDialog() {
        // Polls in 20 ms steps, for up to 5000 ms, until a dialog exists, then allows 300 ms more
        // before giving focus. If no dialog has appeared by then, the next line throws.
        for (int t = 0; t < 5000 && ShadowDialog.getLatestDialog() == null; t += 20) Host.run(20);
        Host.run(300);
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
    }

    /** The QR contents of the printed labels, in print order. */
    private List<String> printed() throws Exception {
        List<String> texts = new ArrayList<>();
        // Files are read from 1.png upward, and the loop stops at the first missing number, so a
        // gap would hide every later label.
        for (int i = 1; new File(dir, i + ".png").exists(); i++) {
            byte[] png = Files.readAllBytes(new File(dir, i + ".png").toPath());
            Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(460, b.getWidth());
            assertEquals(320, b.getHeight());
            // getPixels fills the array row by row with stride 460, which matches the dimensions
            // given to RGBLuminanceSource.
            int[] px = new int[460 * 320];
            b.getPixels(px, 0, 460, 0, 0, 460, 320);
            texts.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(460, 320, px)))).getText());
        }
        return texts;
    }

    private static Map<String, Object> goods(String partId, String unitName) {
        Map<String, Object> m = new HashMap<>();
        // Keys and values are paired by index, so both arrays must keep the same length and order.
        // deviceName "P1" matches the printer found in setUp.
        String[] keys = {"part_name", "quality_name", "oe", "check_count", "unit", "unit_count", "unit_name", "deviceName"};
        String[] values = {"刹车片", "原厂", "04465-33450", "5", "个", "2", unitName, "P1"};
        for (int i = 0; i < keys.length; i++) m.put(keys[i], values[i]);
        // part_id is set separately so each item can carry its own id. The printed QR text is the
        // id prefixed with G, so A1234567 prints as GA1234567.
        m.put("part_id", partId);
        return m;
    }

    private static Map<String, Object> pack(String deviceName) {
        Map<String, Object> m = new HashMap<>();
        String[] keys = {"qr_code", "amount", "logisticsName", "name", "phone", "province", "city", "area", "address", "deviceName"};
        // qr_code "P20240001" is the text that the package label's QR must decode to.
        String[] values = {"P20240001", "3", "顺丰", "李雷", "13800000000", "广东省", "深圳市", "南山区", "科技路8号", deviceName};
        for (int i = 0; i < keys.length; i++) m.put(keys[i], values[i]);
        return m;
    }

    @Test
    public void packageLabelIsPrintedAndAnswered() throws Exception {
        AtomicBoolean onMainThread = new AtomicBoolean();
        Host.Reply reply = new Host.Reply() {
            @Override
            public void success(Object result) {
                // Records whether the answer arrives on the main looper, and the test asserts that
                // it does.
                onMainThread.set(Looper.myLooper() == Looper.getMainLooper()); // Flutter's rule
                super.success(result);
            }
        };
        activity.getFlutterEngine().getDartExecutor().invokeMethod(Host.CHANNEL, "jumpToBlueToothPrintPackageCode", pack("P1"), reply);
        focusDialog();
        Host.await(reply, 5000);

        // "1" is the answer expected after a successful print.
        assertEquals("1", reply.value);
        assertTrue(onMainThread.get());
        assertEquals(Collections.singletonList("P20240001"), printed());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The address line joins province, city, area and address from pack with no separator
        // after the label prefix.
        assertEquals("发货地址：广东省深圳市南山区科技路8号", ((TextView) dialog.findViewById(R.id.tv_address_b)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.img_print)).getDrawable());
    }

    @Test
    public void goodsLabelsArePrintedInOrderThenAnsweredOnce() throws Exception {
        AtomicInteger answers = new AtomicInteger();
        Host.Reply reply = new Host.Reply() {
            @Override
            public void success(Object result) {
                answers.incrementAndGet();
                // Checking the folder inside success proves that the answer comes only after both
                // labels are written.
                assertEquals(2, dir.list().length);
                super.success(result);
            }
        };
        activity.getFlutterEngine().getDartExecutor().invokeMethod(Host.CHANNEL, "jumpToBlueToothPrintGoodsCode",
                Arrays.asList(goods("A1234567", ""), goods("B7654321", "箱")), reply);
        focusDialog();
        // A second focus gain must not start another print run, so answers stays at 1 and only two
        // PNGs exist.
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true); // e.g. the notification shade closes
        Host.await(reply, 5000);
        // The extra 700 ms lets any stray second run finish, so a duplicate answer would still be
        // counted.
        Host.run(700);

        assertEquals("1", reply.value);
        assertEquals(1, answers.get());
        assertEquals(Arrays.asList("GA1234567", "GB7654321"), printed());
    }

    @Test
    public void goodsCountLineFollowsUnitNameAndIdShowsLastSix() {
        ArrayList<GoodsPrintBean> list = new ArrayList<>();
        for (String unitName : new String[]{"", "box"}) {
            GoodsPrintBean bean = new GoodsPrintBean();
            bean.part_id = unitName.isEmpty() ? "12345678" : "987";
            bean.check_count = "5";
            bean.unit_count = "2";
            bean.unit = "pc";
            bean.unit_name = unitName;
            list.add(bean);
        }
        PrintGoodsPicDialog dialog = new PrintGoodsPicDialog(activity, activity, list);
        dialog.show();
        // With an empty unit_name, the count line shows check_count followed by unit, for example
        // 5 and pc give "5pc".
        assertEquals("数量：5pc", dialog.tvCount.getText().toString());
        // An eight-digit id shows as three asterisks plus its last six digits, so 12345678 becomes
        // ***345678.
        assertEquals("ID: ***345678", dialog.tvId.getText().toString());
        dialog.setPrintData(list.get(1)); // a short id clears the ID line
        // With unit_name set, the line becomes unit_count, unit, a slash and unit_name: 2, pc and
        // box give "2pc/box".
        assertEquals("数量：2pc/box", dialog.tvCount.getText().toString());
        // The three-character id 987 leaves the ID line empty.
        assertEquals("", dialog.tvId.getText().toString());
    }

    @Test
    public void unlistedPrinterToastsAndEmptyGoodsListDoesNothing() throws Exception {
        Host.Reply pack = Host.call(activity, "jumpToBlueToothPrintPackageCode", pack("P9"));
        // The toast is "Not Found" followed directly by the unknown device name.
        assertEquals("Not FoundP9", ShadowToast.getTextOfLatestToast());
        Map<String, Object> item = goods("A1234567", "");
        item.put("deviceName", "P8");
        Host.Reply goods = Host.call(activity, "jumpToBlueToothPrintGoodsCode", Collections.singletonList(item));
        assertEquals("Not FoundP8", ShadowToast.getTextOfLatestToast());
        // An empty goods list shows neither a toast nor a dialog, as the toast count of 2 below
        // confirms.
        Host.Reply empty = Host.call(activity, "jumpToBlueToothPrintGoodsCode", new ArrayList<>());
        Host.run(1000);

        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        // Neither an unknown printer nor an empty list answers the Dart call, so done stays false
        // for all three.
        assertFalse(pack.done || goods.done || empty.done);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void positionLabelsArePrintedThenSuccessReported() throws Exception {
        ArrayList<PosiPrintBean> list = new ArrayList<>();
        for (String code : new String[]{"A-01", "B-02"}) {
            PosiPrintBean bean = new PosiPrintBean();
            bean.qr_code = code;
            bean.floor_name = "Floor " + code;
            bean.posi_name = "Shelf " + code;
            list.add(bean);
        }
        AtomicInteger successes = new AtomicInteger();
        // This dialog is built directly rather than through a method call, so the test opens the
        // port to P1's address itself and expects 0 from the open.
        assertEquals(0, PrinterHelper.portOpenBT(activity, "00:11:22:33:44:55"));
        PrintPosiPicDialog dialog = new PrintPosiPicDialog(activity, activity, list);
        dialog.show();
        dialog.setPrintCallback(new PrintPosiPicDialog.PrintCallback() {
            @Override
            public void success() {
                assertEquals(2, dir.list().length);
                successes.incrementAndGet();
            }

            @Override
            public void fail() {
            }
        });
        focusDialog();
        // A focus change during the run must not start a second pass, so successes stays at 1.
        dialog.onWindowFocusChanged(true); // focus regained mid-run
        Host.run(2000);

        assertEquals(1, successes.get());
        // After success the dialog has dismissed itself, and its name line shows the last item's
        // posi_name.
        assertFalse(dialog.isShowing());
        // A position label's QR text is its code prefixed with S.
        assertEquals(Arrays.asList("SA-01", "SB-02"), printed());
        assertEquals("Shelf B-02", dialog.tvName.getText().toString());
    }

    @Test
    public void aPrinterWriteThatThrowsClosesEachDialogAndReportsFail() throws Exception {
        // The new path lies under a regular file, so any write beneath it fails.
        System.setProperty("printer.dir", new File(tmp.newFile(), "out").getPath());
        Host.call(activity, "jumpToBlueToothPrintPackageCode", pack("P1"));
        focusDialog();
        Host.run(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Host.call(activity, "jumpToBlueToothPrintGoodsCode", Collections.singletonList(goods("A1234567", "")));
        // The goods dialog is given time to appear before focus is simulated.
        Host.run(300);
        focusDialog();
        Host.run(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ArrayList<PosiPrintBean> list = new ArrayList<>();
        // Only qr_code is set; the floor and position names are left unset.
        list.add(new PosiPrintBean());
        list.get(0).qr_code = "A-01";
        AtomicInteger fails = new AtomicInteger();
        PrintPosiPicDialog dialog = new PrintPosiPicDialog(activity, activity, list);
        dialog.show();
        dialog.setPrintCallback(new PrintPosiPicDialog.PrintCallback() {
            @Override
            public void success() {
            }

            @Override
            public void fail() {
                fails.incrementAndGet();
            }
        });
        focusDialog();
        Host.run(300);
        // The failed write reports fail exactly once, and the dialog closes as well.
        assertEquals(1, fails.get());
        assertFalse(dialog.isShowing());
    }
}
