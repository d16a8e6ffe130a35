// Stands in for androidx.core.content.ContextCompat (androidx.core, not served on Maven
// Central): the calls of Glide 4.16, app-updater 1.1.4 and FileProvider, handed on to Context.
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    protected ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
