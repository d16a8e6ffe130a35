// Stand-in for the dora library's ToastUtils; it shows toasts with the context that dora's
// AppDelegate hands it when the application attaches.
package dora.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void showShort(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
