// Stand-in for androidx.appcompat's AppCompatDelegate: the app's locales become the default
// locales of the process, which new configurations and contexts then take.
package androidx.appcompat.app;

import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

public final class AppCompatDelegate {
    public static void setApplicationLocales(LocaleListCompat locales) {
        LocaleList list = locales.unwrap();
        if (!list.isEmpty()) {
            LocaleList.setDefault(list);
        }
    }
}
