// Stand-in for androidx.multidex's MultiDex. On API 21 and later the runtime loads every dex file
// itself, so install has nothing to do, as the real library does there.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
