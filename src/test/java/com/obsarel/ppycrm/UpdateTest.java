/*
 * Robolectric checks of the two APK update paths against a local BackendServer. Before each test,
 * 300,000 seeded random bytes are written as cargo-2.apk in a temporary folder and served from it;
 * url points at that file, and closedUrl points at a loopback port where nothing listens. Two
 * tests go through MainActivity's androidApkUpdate call, whose download runs in app-updater's
 * DownloadService. The other two build UpdateDialog directly; it downloads into the cache folder.
 * Each success must end in an ACTION_VIEW install intent whose content uri names a file holding
 * exactly the served bytes; each failure must end in a notification or toast with no installer
 * started.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import backend.BackendServer;
import com.king.app.updater.service.DownloadService;
import com.obsarel.ppycrm.update.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled in serve with Random(7), so every test serves the same bytes and assertInstalls can
     * compare the downloaded file byte for byte.
     */
    private final byte[] apk = new byte[300_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private String url;
    private String closedUrl;

    @Before
    public void serve() throws Exception {
        File dir = tmp.newFolder();
        new Random(7).nextBytes(apk);
        Files.write(new File(dir, "cargo-2.apk").toPath(), apk);
        server = new BackendServer(0, dir);
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + "/files/cargo-2.apk";
        // Binding port 0 picks a free loopback port, and the try closes the socket at once, so
        // closedUrl names a port with no listener; the failure tests download from it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedUrl = "http://127.0.0.1:" + s.getLocalPort() + "/files/cargo-2.apk";
        }
    }

    @After
    public void stop() {
        server.stop();
        // Robolectric keeps this one across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void apkUpdatePromptDownloadsAndStartsTheInstaller() throws Exception {
        Host.grantManifestPermissions();
        MainActivity activity = Host.start().get();
        // Status 0 leaves the cancel button visible, as asserted below; status 1 in the next test
        // hides it.
        Host.call(activity, "androidApkUpdate", Map.of("url", url, "text", "修复问题", "status", 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("版本升级", text(dialog, R.id.tvDialogTitle));
        assertEquals("修复问题", text(dialog, R.id.tvDialogContent));
        assertEquals("升级", text(dialog, R.id.btnDialogConfirm));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnDialogCancel).getVisibility());
        // Confirm must close the dialog and queue the download service start that
        // runDownloadService picks up.
        dialog.findViewById(R.id.btnDialogConfirm).performClick();
        assertFalse(dialog.isShowing());

        Intent install = runDownloadService();
        // app-updater is expected to save the file in the external files dir's apk folder under
        // the served name, cargo-2.apk.
        assertInstalls(install, new File(app.getExternalFilesDir("apk"), "cargo-2.apk"));
    }

    @Test
    public void apkUpdateWithStatusOneHidesCancelAndAFailedDownloadOnlyNotifies() throws Exception {
        Host.grantManifestPermissions();
        MainActivity activity = Host.start().get();
        // The same call, but with status 1 and an unreachable url, so the download fails.
        Host.call(activity, "androidApkUpdate", Map.of("url", closedUrl, "text", "修复问题", "status", 1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnDialogCancel).getVisibility());
        dialog.findViewById(R.id.btnDialogConfirm).performClick();

        // runDownloadService gives null here because the failed service must start no activity.
        assertNull(runDownloadService());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("下载失败", last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void updateDialogDownloadsToCacheWithProgressThenInstalls() throws Exception {
        MainActivity activity = Host.start().get();
        // UpdateDialog checks this before downloading; without it, confirm opens settings instead,
        // as the last test shows.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateDialog dialog = new UpdateDialog(activity, "修复问题", 0, url);
        dialog.show();
        assertEquals("修复问题", text(dialog, R.id.tvDialogContent));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnDialogCancel).getVisibility());
        dialog.findViewById(R.id.btnDialogConfirm).performClick();

        Intent install = null;
        // Polls in up to 100 rounds of Host.run(100) (t runs 0 to 9,900) until the installer
        // activity appears. If it never does, install stays null and assertInstalls throws on it.
        for (int t = 0; t < 10000 && install == null; t += 100) {
            Host.run(100);
            install = shadowOf(app).getNextStartedActivity();
        }
        // When done, the dialog must show the progress block in place of the info block, at 100
        // percent in both the text and the bar.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_info).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_update).getVisibility());
        assertEquals("下载进度: 100%", text(dialog, R.id.tv_download));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        // UpdateDialog saves to the cache dir as cargo.apk, not under the served name.
        assertInstalls(install, new File(app.getCacheDir(), "cargo.apk"));
    }

    @Test
    public void updateDialogWithoutPermissionOpensSettingsAndAFailedDownloadToasts() {
        MainActivity activity = Host.start().get();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateDialog dialog = new UpdateDialog(activity, "修复问题", 1, closedUrl);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnDialogCancel).getVisibility());

        // Without install permission, confirm must open the unknown-sources settings screen for
        // this package and start no download.
        dialog.findViewById(R.id.btnDialogConfirm).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.obsarel.ppycrm"), settings.getData());

        // Once permission is granted, a second confirm starts the download from closedUrl, which
        // fails.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.btnDialogConfirm).performClick();
        // Polls up to 100 rounds until any toast appears; a timeout leaves the text null and the
        // next assert fails.
        for (int t = 0; t < 10000 && ShadowToast.getTextOfLatestToast() == null; t += 100) {
            Host.run(100);
        }
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        // The failed download must start no installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Android starts the service app-updater asked for; runs it until it stops and answers the
    // activity it started then (the installer), if any.
    private Intent runDownloadService() {
        // Robolectric only records started services, so the test takes the recorded intent and
        // builds DownloadService from it itself.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Runs until the service calls stopSelf, for up to 100 rounds of Host.run(100). After a
        // timeout, whatever activity was started so far is still returned.
        for (int t = 0; t < 10000 && !shadowOf(service.get()).isStoppedBySelf(); t += 100) {
            Host.run(100);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * id must name a TextView in the dialog; an id that is not there makes findViewById return
     * null and throws here.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The installer gets a content uri of the manifest's file provider for file, which holds the
    // served bytes and which the provider describes with that size.
    private void assertInstalls(Intent install, File file) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The expected uri is built for the same authority and file, so the intent's uri must
        // match the provider's mapping exactly.
        assertEquals(FileProvider.getUriForFile(app, "com.obsarel.ppycrm.AppUpdaterFileProvider", file), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // A null projection makes the provider report DISPLAY_NAME and SIZE for the file behind
        // the uri, in one row.
        try (Cursor c = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            c.moveToFirst();
            // SIZE is the file's length, so it must equal the 300,000 served bytes.
            assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
