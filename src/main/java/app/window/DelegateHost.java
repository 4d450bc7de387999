package app.window;

/** Indicates that this class is a host for a {@link WindowHolder}, which can be
 * accessed via {@link #getWindowDelegate()}.
 */
public interface DelegateHost extends androidx.lifecycle.x_2 {
    /**
     * @return the window delegate for the implementing class.
     */
    WindowHolder getWindowDelegate();
}
