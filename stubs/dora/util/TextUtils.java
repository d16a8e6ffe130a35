// Stand-in for the dora library's TextUtils.
package dora.util;

public final class TextUtils {
    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }
}
