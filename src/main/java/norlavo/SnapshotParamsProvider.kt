/*
 * Builds a new ViewHierarchyBuilder on each call, passing in the logger, view cache, and web and
 * Flutter view managers from the SnapshotHolder.
 */
package norlavo

internal class SnapshotParamsProvider(
    private val params: SnapshotHolder,
) : () -> ViewHierarchyBuilder {
    override fun invoke(): ViewHierarchyBuilder {
        return ViewHierarchyBuilder(
            logger = params.logger,
            viewCache = params.viewCache,
            webViewManager = params.webViewManager,
            flutterViewManager = params.flutterViewManager,
        )
    }
}
