/*
 * Holds a layout node with its text layout data, line limit, constraints value and optional input
 * session.
 */
package norlavo

import androidx.compose.ui.text.input.c_2

internal class LayoutSnapshotInfo(
    val layoutNode: LayoutNodeInfo,
    val textLayout: NodeData?,
    val maxLines: Int,
    val constraints: Long,
    val inputSession: c_2?
) : FactMeasurementGeometryAPIModel
