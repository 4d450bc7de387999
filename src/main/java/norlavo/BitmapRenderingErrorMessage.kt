/*
 * Lazily supplies a fixed error message for failed base64 bitmap rendering.
 */
package norlavo

internal object BitmapRenderingErrorMessage : () -> String {
    override fun invoke(): String {
        return "AndroidViewBitmapRendering: Error getting base64 for bitmap rendering"
    }
}
