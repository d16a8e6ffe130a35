/*
 * Runs the location-upload flow under Robolectric against a local BackendServer that is started
 * before and stopped after each test. Tests fake the last known location through the shadow
 * LocationManager, drive MainActivity's "jumpToLocationUpload" method call through Host, and
 * advance the main looper with idle so that permission results and scheduled work can run. Each
 * upload the backend records is a string map, which assertUploads compares with the saved token
 * and uid plus the faked coordinates. The "location" preference flag records a denied or partial
 * grant, and the tests check that later calls then skip the permission request.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The backend listens on the port parsed from R.string.upload_url, so the app's uploads
        // reach it. It is also given the app's cache directory.
        backend = new BackendServer(Uri.parse(app.getString(R.string.upload_url)).getPort(), app.getCacheDir());
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void setLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Only the named provider gets this fix. The worker test relies on GPS having none while
        // the network provider has one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    private static Map<String, String> args() {
        // These are the same token and uid that assertUploads expects in every upload and that the
        // first test reads back from SPUtil.
        return Map.of("token", "tk-1", "uid", "42");
    }

    private static void idle(Duration time) {
        // Runs the main-looper tasks due within the given time. Duration.ZERO runs only what is
        // already due, such as a pending permission result.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * from..to is a half-open range, and to must equal the total upload count. For example, (1, 2,
     * ...) checks that exactly two uploads exist and that only the second carries the given
     * coordinates.
     */
    private void assertUploads(int from, int to, String latitude, String longitude) {
        List<Map<String, String>> uploads = backend.uploads();
        assertEquals(to, uploads.size());
        for (Map<String, String> upload : uploads.subList(from, to)) {
            assertEquals(Map.of("token", "tk-1", "uid", "42", "latitude", latitude, "longitude", longitude), upload);
        }
    }

    @Test
    public void grantedLocationIsUploadedAtOnceAndEveryFifteenMinutes() throws Exception {
        setLocation(LocationManager.GPS_PROVIDER, 31.25, 121.5);
        MainActivity activity = Host.start().get();
        Host.call(activity, "jumpToLocationUpload", args());

        assertEquals("tk-1", SPUtil.getString("token"));
        assertEquals("42", SPUtil.getString("uid"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionInfoDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // The user allows everything; the full grant enqueues MyWorker, and
        // requestNotificationPermission (its notification permission granted too) asks for the
        // same unique work: it runs once now.
        Host.grantManifestPermissions();
        // Idling delivers the permission result. After that the explanation dialog is closed, the
        // location flag stays false, and exactly one upload with the first fix exists.
        idle(Duration.ZERO);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SPUtil.getBoolean("location"));
        assertUploads(0, 1, "31.25", "121.5");

        // A later start's call, already granted, keeps that work and adds none.
        Host.call(Host.start().get(), "jumpToLocationUpload", args());
        // The new fix is set only after the first run, so just the periodic run can send it.
        setLocation(LocationManager.GPS_PROVIDER, 39.75, 116.25);
        // One second short of fifteen minutes there is still only one upload. The final second
        // then brings the second one, which fixes the period at exactly fifteen minutes.
        idle(Duration.ofMinutes(15).minusSeconds(1));
        assertEquals(1, backend.uploads().size());
        idle(Duration.ofSeconds(1));
        assertUploads(1, 2, "39.75", "116.25");
    }

    @Test
    public void denialOrPartialGrantSetsLocationSoLaterCallsAskNoMore() throws Exception {
        setLocation(LocationManager.GPS_PROVIDER, 31.25, 121.5);
        MainActivity activity = Host.start().get();
        Host.call(activity, "jumpToLocationUpload", args());
        PermissionInfoDialog dialog = (PermissionInfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second call while the request is open closes the explanation.
        Host.call(activity, "jumpToLocationUpload", args());
        assertFalse(dialog.isShowing());

        idle(Duration.ZERO); // the user denies
        assertTrue(SPUtil.getBoolean("location"));

        // Only fine and coarse allowed, on a fresh flag: a partial grant sets it as well.
        SPUtil.setBoolean("location", false);
        // ACCESS_BACKGROUND_LOCATION stays ungranted, and that is what makes this grant partial.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.call(Host.start().get(), "jumpToLocationUpload", args());
        idle(Duration.ZERO);
        assertTrue(SPUtil.getBoolean("location"));

        // From now on the request is skipped, and the explanation shown is closed again at once.
        MainActivity later = Host.start().get();
        Host.call(later, "jumpToLocationUpload", args());
        // A null last request shows that this new activity asked for no permission at all.
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Sixteen minutes covers a full period, so an empty backend shows that no periodic work
        // was ever enqueued.
        idle(Duration.ofMinutes(16));
        assertTrue(backend.uploads().isEmpty());
    }

    @Test
    public void workerSendsNothingWithoutALocationAndRetriesWhenTheBackendFails() {
        SPUtil.setString("token", "tk-1");
        SPUtil.setString("uid", "42");
        // The token and uid are saved but no provider has a location, so the worker reports
        // success without sending anything.
        assertEquals(ListenableWorker.Result.success(), new MyWorker(app, new WorkerParameters()).doWork());
        assertTrue(backend.uploads().isEmpty());

        // Without a GPS fix the network provider's location is sent.
        setLocation(LocationManager.NETWORK_PROVIDER, 22.5, 114.0);
        // The failing backend still records the request but makes the worker return retry. The
        // upload is therefore counted, yet WorkManager is told to run the work again.
        backend.setFailing(true);
        assertEquals(ListenableWorker.Result.retry(), new MyWorker(app, new WorkerParameters()).doWork());
        assertUploads(0, 1, "22.5", "114.0");
    }
}
