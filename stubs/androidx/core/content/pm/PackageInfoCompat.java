// Stands in for androidx.core.content.pm.PackageInfoCompat (androidx.core, not served on Maven
// Central): the version code app-updater 1.1.4 reads.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public final class PackageInfoCompat {
    private PackageInfoCompat() {}

    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
