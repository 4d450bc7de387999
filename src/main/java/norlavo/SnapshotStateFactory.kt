/*
 * Builds a fresh ViewTreeBuilder from the processor's logger, its view cache and its node factory
 * value.
 */
package norlavo

internal class SnapshotStateFactory(
    private val source: SnapshotProcessor
) : () -> ViewTreeBuilder {
    override fun invoke(): ViewTreeBuilder {
        return ViewTreeBuilder(source.logger, source.viewCache, source.nodeFactory.value)
    }
}
