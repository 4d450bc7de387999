/*
 * Static one-line helpers that each either build one Android platform object (topics request
 * builder, job trigger content URI, sized cursor window, delegate-last class loader) or set one
 * field of a BitmapFactory.Options; they share no state and need no call order.
 */
package androidx.tracing;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static android.adservices.topics.GetTopicsRequest.Builder m() {
        return new android.adservices.topics.GetTopicsRequest.Builder();
    }
    public static android.app.job.JobInfo.TriggerContentUri m(
            android.net.Uri uri,
            int flags) {
        return new android.app.job.JobInfo.TriggerContentUri(uri, flags);
    }
    public static android.database.CursorWindow m(
            java.lang.String name,
            long windowSizeBytes) {
        return new android.database.CursorWindow(name, windowSizeBytes);
    }
    public static dalvik.system.DelegateLastClassLoader m(
            java.lang.String dexPath,
            java.lang.ClassLoader parent) {
        // Class lookups try dexPath before asking parent, the reverse of usual parent-first
        // delegation.
        return new dalvik.system.DelegateLastClassLoader(dexPath, parent);
    }
    /**
     * Empty body, so calling it has no effect.
     */
    public static void m_2() {
    }
    public static void m(
            android.graphics.BitmapFactory.Options options,
            android.graphics.Bitmap.Config config) {
        // A null options throws NullPointerException here, as in the two setters below.
        options.outConfig = config;
    }
    public static void m(
            android.graphics.BitmapFactory.Options options,
            android.graphics.ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }
    public static void m$1() {
    }
    public static void m$1(
            android.graphics.BitmapFactory.Options options,
            android.graphics.ColorSpace colorSpace) {
        // Writes outColorSpace, unlike the overload above, which writes the inPreferredColorSpace
        // input field.
        options.outColorSpace = colorSpace;
    }
    public static void m$2() {
    }
}
