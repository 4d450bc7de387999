package graphics.loader

internal abstract class NativeLoader {
    /**
     * Constructing any subclass initializes this class first, so the library is loaded before any
     * instance exists.
     */
    private companion object {
        init {
            // Loads the native path library when the class is first initialized.
            System.loadLibrary("androidx.graphics.path")
        }
    }
}
