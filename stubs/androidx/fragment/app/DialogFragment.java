// Stand-in for androidx.fragment's DialogFragment, a type that app-dialog names; the app shows its
// dialogs as plain Dialogs.
package androidx.fragment.app;

public class DialogFragment extends Fragment {
}
