/*
 * Gson payload pairing the touch-move incremental source code with a list of touch positions.
 */
package norlavo

import com.google.gson.annotations.SerializedName

class TouchMoveData(
    positions: ArrayList<TouchPosition>,
) {
    @SerializedName("source")
    private val source: Int = IncrementalSource.TouchMove.code()

    @SerializedName("positions")
    private val positions: List<TouchPosition> = positions
}
