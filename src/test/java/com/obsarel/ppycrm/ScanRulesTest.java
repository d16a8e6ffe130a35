/*
 * Unit-tests the scanning helpers directly, without a Dart method-call round trip. It covers
 * CameraManager's preview-size choice, the camera views coming up when Camera.open returns null,
 * VINValidator's checks and extraction, and NV21ToARGBUtil's colour conversion. The NoBackCamera
 * shadow replaces Camera.open only for the test that names it in @Config.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obsarel.ppycrm.ocr.CameraManager;
import com.obsarel.ppycrm.ocr.NV21ToARGBUtil;
import com.obsarel.ppycrm.ocr.VinCameraView;
import com.obsarel.ppycrm.ocr.VinCameraView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    @Test
    public void previewSizeMatchesTheScreenRatioElseTakesTheLargestNarrowest() {
        Camera camera = Camera.open();
        List<Camera.Size> sizes = new ArrayList<>();
        for (int[] s : new int[][]{{640, 480}, {1440, 1080}, {1280, 720}, {1920, 1080}}) {
            // Camera.Size is an inner class, so each size is built from an opened camera instance.
            sizes.add(camera.new Size(s[0], s[1]));
        }
        CameraManager manager = new CameraManager();
        // 3:4 screen: 1440x1080 matches; 640x480 has the ratio but is under 500 high.
        Camera.Size match = manager.getAdapterPreviewSize(sizes, 1080, 1440);
        // 640x480 and 1440x1080 both have the ratio 0.75, equal to 1080/1440. The under-500 height
        // rules out 640x480.
        assertEquals(1440, match.width);
        // 9:20 screen: nothing within 0.037, so the largest of the narrowest ratio (9:16).
        Camera.Size fallback = manager.getAdapterPreviewSize(sizes, 1080, 2400);
        // 1280x720 and 1920x1080 share the ratio 0.5625, which is 0.1125 away from 1080/2400 =
        // 0.45. Of those two, the larger, 1920x1080, is chosen.
        assertEquals(1920, fallback.width);
        assertEquals(1080, fallback.height);
    }

    /** A device without a back-facing camera: Camera.open() gives null. */
    @Implements(Camera.class)
    public static class NoBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoBackCamera.class)
    public void withoutACameraTheSurfaceStillComesUpAndChanges() {
        // A plain activity is enough to serve as the views' context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (SurfaceView view : new SurfaceView[]{new VinCameraView(activity), new VinCameraView2(activity)}) {
            SurfaceHolder holder = view.getHolder();
            // Each registered callback is called by hand. The test passes if neither
            // surfaceCreated nor surfaceChanged throws while the camera is null.
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.OPAQUE, 720, 1280);
            }
        }
    }

    @Test
    public void vinIsSeventeenLettersOrDigits() {
        assertTrue(VINValidator.validateVIN("LFV2A21K5A3044735"));
        // Sixteen characters are rejected.
        assertFalse(VINValidator.validateVIN("LFV2A21K5A304473"));
        // A hyphen is rejected even though the length is 17.
        assertFalse(VINValidator.validateVIN("LFV2A21K5A30447-5"));
        // selectVIN picks the 17-character upper-case run out of surrounding text.
        assertEquals("LFV2A21K5A3044735", VINValidator.selectVIN("VIN: LFV2A21K5A3044735 2010"));
        // One candidate is lower case and the other has only 16 characters, so neither qualifies
        // and an empty string comes back.
        assertEquals("", VINValidator.selectVIN("lfv2a21k5a3044735 / LFV2A21K5A30447"));
    }

    @Test
    public void nv21BlocksShareTheirChromaAndChannelsAreClamped() {
        // 4x4: four 2x2 blocks; the first grey (V=U=128), the last V=200, U=0.
        byte[] f = new byte[24];
        // The luma plane is 16 bytes in row order, 0, 16, ..., 240. That makes Y = 80 at px[5],
        // 160 at px[10] and 240 at px[15].
        for (int i = 0; i < 16; i++) f[i] = (byte) (i * 16);
        // Bytes 16 to 23 hold one V,U pair per 2x2 block in NV21 order. Blocks 0 to 2 are neutral,
        // and block 3 has V = 200 and U = 0.
        for (int i = 16; i < 22; i++) f[i] = (byte) 128;
        f[22] = (byte) 200;
        f[23] = 0;
        int[] px = new NV21ToARGBUtil().convertYUV420_NV21toARGB8888(f, 4, 4);
        // px[0] has Y = 0 in a neutral block, giving opaque black.
        assertEquals(0xff000000, px[0]);
        // px[5] lies in block 0 with Y = 80 (0x50), giving a neutral grey.
        assertEquals(0xff505050, px[5]);
        // Y=160: r = Y+72, g = Y-7, b = Y-128; Y=240 clamps r to 255.
        assertEquals(0xffe89920, px[10]);
        // For Y = 240, g is 233 (0xe9), b is 112 (0x70), and r = 312 is clamped to 255.
        assertEquals(0xffffe970, px[15]);
    }
}
