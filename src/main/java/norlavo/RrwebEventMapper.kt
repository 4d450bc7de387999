/*
 * Converts a stream of embedded recorder events into rrweb events, rewriting node ids through
 * idMap and style ids through styleIdMap. A FullSnapshot must arrive first: it clears both maps,
 * remaps its tree, records rootId and timeOffset, and is emitted as a mutation that adds the tree
 * under documentId. Later incremental events have their ids rewritten in place and their
 * timestamps shifted by timeOffset. Incremental events that arrive before any full snapshot fail
 * with IncrementalSnapshotError, and every other event type fails with ConfigException.
 */
package norlavo

import androidx.annotation.VisibleForTesting
import com.amplitude.android.norlavo.internal.embedded.EmbeddedEvent
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Struct that stores state for transforming an sequence of embedded events to an equivalent sequence of rrweb events.
 */
class RrwebEventMapper(val documentId: Int) {
    /**
     * Maps embedded node ids to ids drawn from DefaultKindSet.nextId(). It is emptied at each full
     * snapshot, so ids seen after that snapshot are assigned again.
     */
    private val idMap = mutableMapOf<Int, Int>()
    /**
     * Holds a separate mapping for styleId values and is cleared at each full snapshot along with
     * idMap.
     */
    private val styleIdMap = mutableMapOf<Int, Int>()
    /**
     * Holds the remapped id of the latest full snapshot's root, or -1 until one has been seen. It
     * is stamped onto added nodes that lack a rootId.
     */
    private var rootId = -1
    /**
     * Shifts later incremental timestamps so they line up with the snapshot emitted at startTime.
     * For example, with startTime 1000 and a snapshot at 5000 the offset is 4000, so an event at
     * 5250 becomes 1250.
     */
    private var timeOffset: Long = 0
    /**
     * Gates incremental processing; nothing in the shown code sets it back to false.
     */
    private var fullSnapshotSeen = false
    private val gson = GsonBuilder().c().create()
    /**
     * Captured at construction; every full snapshot is emitted with this timestamp.
     */
    private var startTime = System.currentTimeMillis()
    companion object {
        // Recursively adds rootId to each node whose type is not Document, keeping any rootId
        // already present. Nodes without a "type" field get no rootId, but their children are
        // still visited.
        @VisibleForTesting
        internal fun setRootIds(node: JsonObject, rootId: Int) {
            if (node.has("type") && node.get("type").asInt != NodeType.Document.value) {
                if (!node.has("rootId")) {
                    node.addProperty("rootId", rootId)
                }
            }
            if (node.has("childNodes") && node.get("childNodes") is JsonArray) {
                val arr = node.getAsJsonArray("childNodes")
                // Each child must be a JSON object, because asJsonObject throws for any other
                // element.
                for (i in 0 until arr.size()) {
                    setRootIds(arr.get(i).asJsonObject, rootId)
                }
            }
        }
        // For each key that is present and non-null, reuses the existing mapping or draws a new id
        // and records it. For example, with idMap {5→12}, "id":5 becomes 12, while an unseen 7
        // gets a fresh id N and 7→N is stored.
        @VisibleForTesting
        internal fun remapIds(obj: JsonObject, keys: List<String>, idMap: MutableMap<Int, Int>) {
            for (key in keys) {
                if (obj.has(key) && !obj.get(key).isJsonNull) {
                    val id = obj.get(key).asNumber.toInt()
                    val mappedId = idMap[id] ?: DefaultKindSet.nextId()
                    idMap[id] = mappedId
                    obj.addProperty(key, mappedId)
                }
            }
        }
    }

    /**
     * Rewrites id and rootId on this node and all its descendants, expecting childNodes to be an
     * array whenever it is present.
     */
    private fun mapNodeIds(obj: JsonObject) {
        remapIds(obj, listOf("id", "rootId"), idMap)
        if (obj.has("childNodes")) {
            val childNodes = obj.getAsJsonArray("childNodes")
            for (i in 0 until childNodes.size()) {
                mapNodeIds(childNodes.get(i).asJsonObject)
            }
        }
    }

    /**
     * Convert an EmbeddedEvent to an rrweb Event.  This method works on a stream of
     * EmbeddedEvents and converts them to Events for consumption by the rrweb player.  Because
     * the embedded recorder user an ID space that doesn't necessarily fit with the rrweb ID space,
     * we need to remap IDs so they don't collide between snapshots.  We do this here by keeping
     * track of every ID we see in a snapshot and translating them to match up with rrweb's ID space.
     *
     * A FullSnapshot is emitted as a mutation that adds its node tree with [documentId] as the parentId.
     */
    fun toRrwebEvent(event: EmbeddedEvent): Result<RREvent> {
        if (event.type == EventType.FullSnapshot.value) {
            // Clearing both maps first keeps old mappings from leaking into the new snapshot's id
            // space.
            idMap.clear()
            styleIdMap.clear()
            val node = event.data.getAsJsonObject("node")
            mapNodeIds(node)
            // rootId is read after remapping, so it is already in the output id space; the node
            // must carry an "id".
            rootId = node.get("id").asInt
            setRootIds(node, rootId)
            // The parentId here is documentId as given and is not remapped, so the tree attaches
            // to the existing document.
            val addNode = JsonObject().also {
                it.addProperty("parentId", documentId)
                it.add("node", node)
            }
            val data = JsonObject().also {
                it.addProperty("source", IncrementalSource.Mutation.value)
                it.add("adds", JsonArray().also { arr -> arr.add(addNode) })
                it.add("removes", JsonArray())
                it.add("texts", JsonArray())
                it.add("attributes", JsonArray())
                it.addProperty("isAttachIframe", true)
            }
            timeOffset = event.timestamp - startTime
            fullSnapshotSeen = true
            // The snapshot goes out as an IncrementalSnapshot mutation stamped with startTime
            // rather than the event's own timestamp.
            return Result.success(RREvent(EventType.IncrementalSnapshot.value, startTime, data, -1L))
        }
        // Incremental events are only translated once a full snapshot has set up the id maps and
        // the offset.
        if (fullSnapshotSeen && event.type == EventType.IncrementalSnapshot.value) {
            val source = IncrementalSource.fromValue(event.data.get("source").asInt)
            val time = event.timestamp - timeOffset
            val rrwebEvent = when (source) {
                // Remapping edits event.data in place, so the returned RREvent shares the input's
                // JSON objects.
                IncrementalSource.Mutation -> {
                    val adds = event.data.getAsJsonArray("adds")
                    val removes = event.data.getAsJsonArray("removes")
                    val attributes = event.data.getAsJsonArray("attributes")
                    val texts = event.data.getAsJsonArray("texts")
                    for (addObj in adds) {
                        // Sibling and parent references are remapped first, then the added subtree
                        // is remapped and stamped with the current rootId.
                        remapIds(addObj.asJsonObject, listOf("parentId", "nextId", "previousId"), idMap)
                        val node = addObj.asJsonObject.get("node").asJsonObject
                        mapNodeIds(node)
                        setRootIds(node, rootId)
                    }
                    for (removeObj in removes) {
                        // An id that has not been seen before also gets a fresh mapping here.
                        remapIds(removeObj.asJsonObject, listOf("parentId", "id"), idMap)
                    }
                    for (attObj in attributes) {
                        remapIds(attObj.asJsonObject, listOf("id"), idMap)
                    }
                    for (textObj in texts) {
                        remapIds(textObj.asJsonObject, listOf("id"), idMap)
                    }
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                IncrementalSource.TouchMove, IncrementalSource.MouseMove, IncrementalSource.Drag -> {
                    val positions = event.data.getAsJsonArray("positions")
                    for (posObject in positions) {
                        remapIds(posObject.asJsonObject, listOf("id"), idMap)
                    }
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                IncrementalSource.Input, IncrementalSource.MouseInteraction, IncrementalSource.Scroll, IncrementalSource.MediaInteraction, IncrementalSource.Font -> {
                    remapIds(event.data, listOf("id"), idMap)
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                IncrementalSource.ViewportResize -> {
                    // Viewport resizes are dropped by returning SkipEventError instead of an
                    // event.
                    return Result.failure(SkipEventError())
                }
                IncrementalSource.StyleSheetRule, IncrementalSource.StyleDeclaration -> {
                    remapIds(event.data, listOf("id"), idMap)
                    // Style ids use their own map, so they never share numbers with node ids.
                    remapIds(event.data, listOf("styleId"), styleIdMap)
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                IncrementalSource.Selection -> {
                    val ranges = event.data.getAsJsonArray("ranges")
                    for (rangeObj in ranges) {
                        // The start and end values of a selection range are node ids and are
                        // remapped like any other.
                        remapIds(rangeObj.asJsonObject, listOf("start", "end"), idMap)
                    }
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                IncrementalSource.Log -> {
                    // Log events pass through with only their time rebased.
                    RREvent(EventType.IncrementalSnapshot.value, time, event.data, -1L)
                }
                else -> {
                    // Other sources keep the original event type and data, with only their time
                    // rebased.
                    RREvent(event.type, time, event.data, -1L)
                }
            }
            return Result.success(rrwebEvent)
        } else if (event.type == EventType.IncrementalSnapshot.value) {
            // An incremental event that arrives before the first full snapshot fails with this
            // error.
            return Result.failure(IncrementalSnapshotError())
        } else {
            // Any remaining event type is rejected, and its type number appears in the message.
            return Result.failure(ConfigException("Unsupported event type: ${event.type}"))
        }
    }
}
