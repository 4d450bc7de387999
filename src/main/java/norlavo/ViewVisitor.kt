package norlavo

import android.view.View

/**
 * Calls [ViewHierarchyBuilder.buildChildNode] for a view, with [rootNode]
 * bound as the second argument.
 */
internal class ViewVisitor(
    private val masker: ViewHierarchyBuilder,
    private val rootNode: NodeData,
) : (View) -> NodeData? {
    /**
     * Returns whatever buildChildNode returns, including null, so callers must handle a missing
     * node.
     */
    override fun invoke(view: View): NodeData? {
        return masker.buildChildNode(
            view,
            rootNode,
        )
    }
}
