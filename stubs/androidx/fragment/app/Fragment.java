// Stand-in for androidx.fragment's Fragment, a type that Glide and app-dialog name.
package androidx.fragment.app;

public class Fragment {
}
