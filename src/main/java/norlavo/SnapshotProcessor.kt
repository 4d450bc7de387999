/*
 * Runs one step of a breadth-first walk over queued view items. processNext removes the front
 * item, builds its node with the builder matching its kind, and appends that item's children to
 * the back. Callers repeat the call until the queue is empty.
 */
package norlavo

/**
 * Takes the next item off the queue, turns it into a node and queues the item's children.
 */
internal class SnapshotProcessor(
    private val logger: DelegatingLogger,
    private val viewCache: ViewCache,
    private val webViewManager: WebMessageChannelManager,
    private val flutterViewManager: MaskedWebViewManager,
) {

    /**
     * Created on first use and shared by both builders, so both use the same factory instance.
     */
    private val nodeFactory by lazy {
        NodeFactory()
    }

    private val elementHandler by lazy {
        ViewHierarchyBuilder(
            nodeFactory = nodeFactory,
            logger = logger,
            viewCache = viewCache,
        )
    }

    private val textHandler by lazy {
        ViewTreeBuilder(
            nodeFactory = nodeFactory,
            logger = logger,
        )
    }

    fun processNext(queue: ArrayDeque<ViewQueueItem>): SnapshotNode {
        // ArrayDeque.removeFirst throws NoSuchElementException on an empty queue, so callers must
        // check for items first.
        val current = queue.removeFirst()

        val (node, children) = when (current) {
            is HierarchyNode -> elementHandler(current)
            is LayoutSnapshotInfo -> textHandler(current)
        }

        // Appending at the back puts children after all items already queued, which gives
        // breadth-first order.
        queue.addAll(children)
        return node
    }
}
