// Stand-in for the dora library's ThreadUtils.
package dora.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
