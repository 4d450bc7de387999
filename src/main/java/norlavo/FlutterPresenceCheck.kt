/*
 * Reports whether the Flutter embedding view class can be loaded, and treats any failure to load
 * it as absent.
 */
package norlavo

internal object FlutterPresenceCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return try {
            Class.forName("io.flutter.embedding.android.FlutterView")
            true
        } catch (_: Throwable) {
            false
        }
    }
}
