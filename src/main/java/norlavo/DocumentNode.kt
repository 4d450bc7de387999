/*
 * Serializable document-root node holding its child nodes and a compatMode that defaults to
 * "BackCompat", with Gson field names.
 */
package norlavo

import com.google.gson.annotations.SerializedName

internal class DocumentNode(
    id: Int,
    @SerializedName("childNodes")
    private val childNodes: List<NodeData>
) : NodeData(id, NodeType.Document.value) {
    @SerializedName("compatMode")
    private var compatMode: String = "BackCompat"
}
