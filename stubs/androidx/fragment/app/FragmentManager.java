// Stand-in for androidx.fragment's FragmentManager; the app adds no fragments.
package androidx.fragment.app;

public class FragmentManager {
    public Fragment findFragmentByTag(String tag) {
        return null;
    }
}
