/*
 * Holds a Gson-serializable element node whose tag, attributes, children and optional flags go out
 * under fixed JSON names, typed as NodeType.Element.
 */
package norlavo

import com.google.gson.annotations.SerializedName

internal class ElementNode(
    id: Int,
    @SerializedName("tagName") private var tagName: String,
    @SerializedName("attributes") private var attributes: Map<String, Any?> = emptyMap(),
    @SerializedName("childNodes") private val childNodes: MutableList<NodeData?>,
) : NodeData(id, NodeType.Element.value) {
    /**
     * These companion vars are single mutable values shared by every instance and thread.
     */
    companion object {
        var defaultId: Int = 0
        var defaultDepth: Int = 2
    }

    @SerializedName("isSVG")
    private var isSVG: Boolean? = null

    @SerializedName("needBlock")
    private var needBlock: Boolean? = null

    @SerializedName("isCustom")
    private var isCustom: Boolean? = null
}
