/*
 * Holds one added node for Gson serialization under the keys "node", "parentId" and "nextId"; both
 * ids may be null.
 */
package norlavo

import com.google.gson.annotations.SerializedName

class AddedNode(
    @SerializedName("node")
    private val node: SerializedNode,
    @SerializedName("parentId")
    private val parentId: Int?,
    @SerializedName("nextId")
    private val nextId: Int?,
)
