// Stand-in for androidx.tracing's Trace, handing on to android.os.Trace.
package androidx.tracing;

public final class Trace {
    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
