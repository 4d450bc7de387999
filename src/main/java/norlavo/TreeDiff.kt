/*
 * Diffs two node forests by matching ids through a longest-common-subsequence table, then walks
 * that table backwards from the end of both lists. A matched pair is reported as changed when the
 * tags differ, and its children are diffed recursively. Unmatched old nodes go to removed with
 * their whole subtrees, and unmatched new ones go to added. Results therefore come out in reverse
 * list order.
 */
package norlavo

/**
 * Computes the difference between two lists of node trees using a
 * longest-common-subsequence table over the node ids.
 */
object TreeDiff {
    /**
     * Compute the diff between [oldItems] and [newItems] as added, removed and changed nodes.
     */
    fun diff(
        oldItems: List<NodeData>,
        newItems: List<NodeData>,
    ): Triple<List<NodeData>, List<NodeData>, List<Pair<NodeData, NodeData>>> {
        val added = mutableListOf<NodeData>()
        val removed = mutableListOf<NodeData>()
        val changed = mutableListOf<Pair<NodeData, NodeData>>()

        val oldData = oldItems.map { it.id }
        val newData = newItems.map { it.id }

        var i = oldData.size
        var j = newData.size

        // grid[a][b] holds the LCS length of the first a old ids and the first b new ids, and row
        // and column 0 stay zero; e.g. old [1,2] against new [2,3] gives grid[2][2] = 1.
        val grid = Array(i + 1) { IntArray(j + 1) }

        for (i0 in oldData.indices) {
            for (j0 in newData.indices) {
                if (oldData[i0] == newData[j0]) {
                    grid[i0 + 1][j0 + 1] = grid[i0][j0] + 1
                } else {
                    grid[i0 + 1][j0 + 1] = grid[i0 + 1][j0].coerceAtLeast(grid[i0][j0 + 1])
                }
            }
        }

        i--
        j--
        while (i >= 0 || j >= 0) {
            if (i >= 0 && j >= 0 && oldData[i] == newData[j]) {
                if (oldItems[i].tag != newItems[j].tag) {
                    changed.add(Pair(oldItems[i], newItems[j]))
                }

                val diff = diff(oldItems[i].children, newItems[j].children)
                added.addAll(diff.first)
                removed.addAll(diff.second)
                changed.addAll(diff.third)

                i--
                j--
            } else if (j < 0 || (i >= 0 && grid[i + 1][j] < grid[i][j + 1])) {
                // An old node is dropped when skipping it keeps a longer common subsequence than
                // skipping new node j; on a tie the new node is added instead.
                removed.addAll(flatten(oldItems[i]))
                i--
            } else {
                added.addAll(flatten(newItems[j]))
                j--
            }
        }

        return Triple(added, removed, changed)
    }

    // Breadth-first list of a node and all of its descendants.
    private fun flatten(root: NodeData): List<NodeData> =
        buildList {
            val queue = ArrayDeque<NodeData>()
            queue.addLast(root)
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                add(node)
                queue.addAll(node.children)
            }
        }
}
