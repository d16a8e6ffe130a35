// Stand-in for androidx.core's LocaleListCompat, wrapping android.os.LocaleList.
package androidx.core.os;

import android.os.LocaleList;

public final class LocaleListCompat {
    private final LocaleList localeList;

    private LocaleListCompat(LocaleList localeList) {
        this.localeList = localeList;
    }

    public static LocaleListCompat forLanguageTags(String list) {
        return new LocaleListCompat(LocaleList.forLanguageTags(list));
    }

    /**
     * Unlike androidx, unwrap here gives LocaleList, not Object.
     */
    public LocaleList unwrap() {
        return localeList;
    }
}
