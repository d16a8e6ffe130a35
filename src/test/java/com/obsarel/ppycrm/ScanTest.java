/*
 * Drives the VIN scan through ScanActivity using Robolectric's shadow camera, whose supported
 * preview sizes are replaced before each test. Frames are synthetic NV21 buffers: frame() draws
 * text on a portrait bitmap, turns it to the sensor's landscape layout and converts it with
 * nv21(), and shoot() taps the photo button and feeds one frame to the preview callback. Helpers
 * poll with Host.run and read the private fields isPhotograph, isStopRecog and mCamera by
 * reflection, so renaming those fields breaks these tests. The scan result is handed back to
 * MainActivity through receiveResult, which completes the pending reply that the tests compare.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obsarel.ppycrm.ocr.ConstantConfig;
import com.obsarel.ppycrm.ocr.ScanActivity;
import com.obsarel.ppycrm.ocr.VinCameraView;
import com.obsarel.ppycrm.ocr.VinCameraView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String VIN = "LFV2A21K5A3044735";
    static final int W = 1280, H = 720; // the preview size the device offers (>= 500 high)

    @Before
    public void camera() {
        ShadowCamera.ShadowParameters p = Shadow.extract(Camera.open().getParameters());
        // Clearing the list first leaves only 640x480 and 1280x720 on offer.
        p.initSupportedPreviewSizes();
        p.addSupportedPreviewSize(640, 480);
        p.addSupportedPreviewSize(W, H);
    }

    @Test
    public void scanAnswersTheVinOrTheTextRead() {
        MainActivity main = Host.start().get();
        // Type "vin" answers only the VIN, while "text" or no type answers the whole line that was
        // read.
        assertEquals(VIN, scan(main, "vin"));
        assertEquals("VIN " + VIN, scan(main, "text"));
        assertEquals("VIN " + VIN, scan(main, null));
    }

    private String scan(MainActivity main, String type) {
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        Host.Reply reply = Host.call(main, "jumpToAndroidPage", args);
        // jumpToAndroidPage starts ScanActivity for a result, and the test builds that activity
        // itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        VinCameraView view = scan.findViewById(R.id.aevs_vin_cameraview);
        Camera camera = open(view);

        // No text: the activity stays and the camera is ready for another photo.
        shoot(scan, camera, frame(""));
        // Polls in 50 ms steps, up to 400 times, until both flags clear, which shows the view has
        // finished with the blank frame.
        for (int t = 0; t < 400 && (flag(view, "isPhotograph") || flag(view, "isStopRecog")); t++) Host.run(50);
        assertFalse(scan.isFinishing());

        shoot(scan, camera, frame("VIN " + VIN));
        for (int t = 0; t < 400 && !scan.isFinishing(); t++) Host.run(50);
        ShadowActivity shadow = shadowOf(scan);
        // Hands the scan's result code and intent back to MainActivity, which completes the
        // pending reply.
        shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(reply.done);
        return (String) reply.value;
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheCameraReadyAndIdleFrameThreadsEnd() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        VinCameraView view = scan.findViewById(R.id.aevs_vin_cameraview);
        Camera camera = open(view);
        File blocked = new File(ConstantConfig.saveImgPath, "VIN_Y.png"); // a folder: the photo is not saved
        // Deleting first removes any leftover folder, so mkdirs can return true.
        blocked.delete();
        assertTrue(blocked.mkdirs());
        try {
            shoot(scan, camera, frame(""));
            for (int t = 0; t < 100 && (flag(view, "isPhotograph") || flag(view, "isStopRecog")); t++) Host.run(50);
        } finally {
            // The folder is removed in finally so that later tests can save the photo again.
            blocked.delete();
        }
        // isStopRecog being false after the failed save means recognition can run again.
        assertFalse(flag(view, "isStopRecog"));
        assertFalse(scan.isFinishing());

        // No frames for KEEP_ALIVE_TIME (10 s): the frame threads end.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "processFrameThreadPool"), "mThreadPool");
        // Polls for up to 300 × 50 ms = 15 s, which is longer than the 10 s keep-alive.
        for (int t = 0; t < 300 && pool.getPoolSize() > 0; t++) Host.run(50);
        assertEquals(0, pool.getPoolSize());
    }

    @Test
    public void portraitBandIsCutFromTheSensorFrameAndTurnedUpright() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VinCameraView view = new VinCameraView(activity);
        view.setType(true); // as ScanActivity: band from 37% to 53% of the portrait height
        String[] path = {null};
        view.setOnVinProcessListener(p -> path[0] = p);
        Camera camera = open(view);
        view.photograph();
        shadowOf(camera).invokePreviewCallback(bandFrame());
        for (int t = 0; t < 100 && path[0] == null; t++) Host.run(50);
        // The band height is 205 = 678 - 473, the band columns used in bandFrame.
        assertBand(path[0], "VIN_Y.png", 678 - 473);

        // VinCameraView2 saves its narrower band (39% to 48%) as the OE file and reports it.
        VinCameraView2 view2 = new VinCameraView2(activity);
        view2.setOnVinProcessListener(new VinCameraView2.OnVinProcessListener() {
            public void onOeProcess(String p, Bitmap b, boolean ok) {
                path[0] = ok ? p : null;
            }

            public void onVinProcess(String vinPath, String vin, String pvin, Bitmap b) {
            }
        });
        camera = open(view2);
        view2.photograph();
        shadowOf(camera).invokePreviewCallback(bandFrame());
        // The narrower band is 115 = 614 - 499 rows high.
        assertBand(path[0], "VIN_Y_oe.png", 614 - 499);
    }

    /** A sensor frame: white, but a band of columns (37%..53% of W) light in the top half, dark in the bottom. */
    private static byte[] bandFrame() {
        // W*H luma bytes plus W*H/2 chroma bytes, which is the NV21 size for a 1280x720 frame.
        byte[] f = new byte[W * H * 3 / 2];
        for (int i = 0; i < f.length; i++) {
            int x = i % W, y = i / W;
            // Chroma bytes are the neutral 128. Luma is 255 outside columns 473 to 677, and inside
            // them it is 160 above row 360 and 40 below.
            f[i] = (byte) (i >= W * H ? 128 : x < 473 || x >= 678 ? 255 : y < H / 2 ? 160 : 40);
        }
        return f;
    }

    /** Upright, the sensor's bottom (dark) is on the left and its top (light) on the right. */
    private static void assertBand(String path, String name, int height) throws IOException {
        // The saved file must sit under alpha/VinCode with the view's own file name.
        assertTrue(path, path.endsWith("/alpha/VinCode/" + name));
        Bitmap b;
        try (FileInputStream in = new FileInputStream(path)) {
            b = BitmapFactory.decodeStream(in);
        }
        // Upright, the width equals the sensor height H (720), and the height equals the band's
        // width in sensor columns.
        assertEquals(H, b.getWidth());
        assertEquals(height, b.getHeight());
        for (int y : new int[]{0, height - 1}) {
            // Checks the first and last rows at both edges, allowing a difference of 8 in the red
            // channel.
            assertEquals(40, Color.red(b.getPixel(0, y)), 8);
            assertEquals(160, Color.red(b.getPixel(H - 1, y)), 8);
        }
    }

    private static void shoot(ScanActivity scan, Camera camera, byte[] frame) {
        scan.findViewById(R.id.take_photo_tv).performClick();
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static boolean flag(Object o, String name) {
        // Reads a private boolean by name, so a renamed field fails here.
        return ReflectionHelpers.<Boolean>getField(o, name);
    }

    /** The surface comes up: the view opens the camera and starts its preview. */
    private static Camera open(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        // mCamera is the camera the view opened in surfaceCreated, and tests push frames through
        // its shadow.
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /** What the back camera's landscape sensor sees of a portrait scene with text across the middle, in NV21. */
    static byte[] frame(String text) {
        // The bitmap is H wide and W tall (720x1280), a portrait scene.
        Bitmap portrait = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(portrait);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        // The 44-pixel text starts at x = 40, with its baseline at 46% of the portrait height.
        canvas.drawText(text, 40, W * 0.46f, paint);
        Matrix m = new Matrix();
        // A -90 degree rotation maps the portrait image onto the landscape 1280x720 sensor layout.
        m.postRotate(-90);
        return nv21(Bitmap.createBitmap(portrait, 0, 0, H, W, m, true));
    }

    static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < px.length; i++) {
            // Luma is computed as (77R + 150G + 29B) >> 8. The weights sum to 256, so white gives
            // (256 × 255) >> 8 = 255.
            out[i] = (byte) ((Color.red(px[i]) * 77 + Color.green(px[i]) * 150 + Color.blue(px[i]) * 29) >> 8);
        }
        // Every chroma byte is 128, which makes the frame colourless.
        for (int i = w * h; i < out.length; i++) out[i] = (byte) 128;
        return out;
    }
}
