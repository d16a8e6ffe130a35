package com.obsarel.ppycrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The host side of a run: Android (Robolectric) starts the app and MainActivity, the user allows
 * the permissions, and the Dart side sends method calls on the app's channel.
 */
public class Host {
    public static final String CHANNEL = "samples.flutter.jumpto.android";

    public static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static Reply call(MainActivity activity, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, arguments, reply);
        return reply;
    }

    /** Lets the app run for ms of both its main-looper clock and real time (for its threads and Timers). */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the app until the reply has come, at most ms. */
    public static Reply await(Reply reply, long ms) {
        for (long t = 0; t < ms && !reply.done; t += 20) {
            run(20);
        }
        return reply;
    }

    /** What the Dart side receives for one call. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String error;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply)";
            if (notImplemented) return "notImplemented";
            return error != null ? "error " + error : "success " + value;
        }
    }
}
