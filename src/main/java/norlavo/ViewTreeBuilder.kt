/*
 * Turns one snapshot of a Compose layout node into a GestureState plus the child snapshots still
 * to visit, so a caller can walk the UI tree one level per call. The file-level suppression lets
 * it reach internal Compose members. buildNode reads the node's modifiers for scroll offsets,
 * opacity, tags, text and input-session hints, then decides masking from tags and the configured
 * mask level. Modifier hashes are stored per layout in nodeCache and compared on each call. When a
 * modifier node resolves through findCompatNode, a CompositionEntry in viewCache is created or
 * reused and attached to the gesture state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package norlavo

import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifier
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.i_2
import androidx.compose.ui.node.A_2
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.t
import androidx.compose.ui.platform.I0_2
import androidx.compose.ui.text.input.c_2
import com.amplitude.TagModifier

/**
 * Holds no state of its own; ids live in viewCache.idMap, modifier hashes in nodeCache.byLayout,
 * and composition entries in viewCache.compositionEntries, so results depend on earlier calls
 * sharing the same caches.
 */
class ViewTreeBuilder(
    @JvmField val logger: DelegatingLogger,
    @JvmField val viewCache: ViewCache,
    @JvmField val nodeCache: NodeCache
) {
    companion object {
        /**
         * Matched against the simple class name of the node wrapped by a t, so any renamed or
         * subclassed variant is not skipped.
         */
        @JvmField
        val skippedNodeNames = setOf(
            "SharedBoundsNode", "HazeEffectNode", "HazeSourceNode", "MarqueeModifierNode"
        )

        @JvmStatic
        fun findCompatNode(modifierNode: Modifier.Node): t? {
            var node: Modifier.Node? = modifierNode
            when {
                node is t -> {
                    val wrappedNode = node.node
                    val simpleName = wrappedNode::class.java.simpleName
                    if (!skippedNodeNames.contains<String>(simpleName)) {
                        // A BackwardsCompatNode only counts when its kind set is exactly 4
                        if (simpleName == "BackwardsCompatNode") {
                            val kindSet = try {
                                // Reading kindSet directly may throw on some runtimes, so the
                                // reflective field is tried next; if both fail, kindSet is null,
                                // which fails the check below and drops the node.
                                wrappedNode.kindSet
                            } catch (_: Throwable) {
                                try {
                                    ReflectionFields.kindSetField.value?.get(wrappedNode) as? Int
                                } catch (_: Throwable) {
                                    null
                                }
                            }
                            if (kindSet != 4) {
                                node = null
                            }
                        }
                    } else {
                        node = null
                    }
                }
                // Follow the delegate of a DelegatingNode
                node is DelegatingNode -> {
                    val delegate = try {
                        // Same direct-then-reflective read as kindSet; a delegate that cannot be
                        // read ends the search with null.
                        node.delegate
                    } catch (_: Throwable) {
                        try {
                            ReflectionFields.delegateField.value?.get(node) as? Modifier.Node
                        } catch (_: Throwable) {
                            null
                        }
                    }
                    // Recurses once per delegate level until it reaches a t, a node that is
                    // neither kind, or a null delegate.
                    return findCompatNode(delegate ?: return null)
                }
            }
            return node as? t
        }
    }

    fun buildNode(hierarchyNode: LayoutSnapshotInfo): Pair<GestureState?, List<Any>> {
        val layoutInfo = hierarchyNode.layoutInfo
        // Detached, unplaced or zero-sized nodes produce no state and no children; they return
        // EmptyHierarchy.result.
        if (layoutInfo.isAttached && layoutInfo.isPlaced && layoutInfo.width > 0 && layoutInfo.height > 0) {
            // Keyed by the identity hash of the layout object, so the same object gets the same id
            // on every call while idMap keeps the entry.
            val id = viewCache.idMap.value.getOrPut(System.identityHashCode(layoutInfo)) {
                IdGenerator.next()
            }
            val text = hierarchyNode.parent
            val modifierInfos = layoutInfo.getModifierInfo()
            val nodeBounds = J1.r_2.a(layoutInfo.coordinates)
            // Falls back to the node's own bounds when there are no modifiers or the first one
            // gives no value from a().
            val modifierBounds = modifierInfos.firstOrNull()?.a()?.let { J1.r_2.a(it) } ?: nodeBounds
            // Derived from both bounds through s1.f_2.p and passed unchanged to every child
            // snapshot.
            val offset = s1.f_2.p(nodeBounds.l(), modifierBounds.l())
            val clippedBounds =
                (if (modifierInfos.isNotEmpty()) modifierBounds else nodeBounds).r(hierarchyNode.constraints)

            // Starts from the parent's opacity and is multiplied by each extracted layer; for
            // example, a parent at 0.8 with one layer whose b() gives 0.5 ends at 0.4.
            var opacity = text.opacity
            var scrollX = 0
            var scrollY = 0
            var isText = false
            var tag: String? = null
            var ampTag: String? = null
            var inputSession: c_2? = null
            val modifierData = modifierInfos.map { modifierInfo ->
                val modifier = modifierInfo.b()
                val inspectorInfo = modifier as? I0_2
                val modifierHash = modifier.hashCode()
                // Only the first TagModifier is kept; later ones are ignored.
                if (ampTag == null && modifier is TagModifier) {
                    ampTag = modifier.tag
                }
                val extractedLayer = if (inspectorInfo == null) null else when (inspectorInfo.nameFallback) {
                    "scroll", "layoutInScroll" -> {
                        val inspectable = inspectorInfo.inspectableElements.associate {
                            it.a() to it.b()
                        }
                        // A missing or non-Boolean isVertical counts as horizontal, so the value
                        // goes into scrollX; with several scroll modifiers, the last one wins.
                        val isVertical = inspectable["isVertical"] as? Boolean ?: false
                        val scroll = (inspectable["state"] as? o0.G0_2)?.r()
                        if (scroll != null) {
                            if (isVertical) {
                                scrollY = scroll
                            } else {
                                scrollX = scroll
                            }
                        }
                        null
                    }
                    "graphicsLayer" -> {
                        val inspectable = inspectorInfo.inspectableElements.associate {
                            it.a() to it.b()
                        }
                        // Prefer to run the original block that defines this modifier
                        (inspectable["block"] as? ((i_2) -> Unit))?.let {
                            t1.V0_2.a().also(it)
                        } ?: t1.V0_2.a().apply {
                            // Defaults of 1, 0 and 0 leave the layer unchanged when a key is
                            // absent.
                            e(inspectable["alpha"] as? Float ?: 1f)
                            A(inspectable["translationX"] as? Float ?: 0f)
                            f(inspectable["translationY"] as? Float ?: 0f)
                        } // Fallback by reading field values
                    }
                    "semantics" -> {
                        // Semantics only fill an empty slot, while CoreTextFieldSemanticsModifier
                        // below always overwrites, so its keyboard type takes precedence whatever
                        // the modifier order.
                        if (inputSession == null) {
                            val semanticsModifier = inspectorInfo as? R1.r_2
                            semanticsModifier?.semanticsConfiguration?.let {
                                if (R1.n_2.a(it, R1.y_2.a_5.g()) != null) {
                                    inputSession = c_2.k(c_2.b.i())
                                }
                            }
                        }
                        null
                    }
                    "TextStringSimpleElement" -> {
                        isText = true
                        null
                    }
                    "layoutId" -> {
                        // The last layoutId modifier wins; a non-String value clears the tag to
                        // null.
                        tag = inspectorInfo.valueOverride as? String
                        null
                    }
                    "CoreTextFieldSemanticsModifier" -> {
                        val modifierDirect = modifier as? CoreTextFieldSemanticsModifier
                        val imeOptions = modifierDirect?.l()
                        if (imeOptions == null) {
                            logger.delegate?.warn("Unable to extract ImeOptions from CoreTextFieldSemanticsModifier")
                        } else {
                            inputSession = c_2.k(imeOptions.getKeyboardType_PjHm6EE())
                        }
                        null
                    }

                    else -> null
                }
                if (extractedLayer != null) {
                    opacity *= extractedLayer.b()
                }
                ModifierData(modifierInfo, modifierHash, inspectorInfo, extractedLayer)
            }
            // A TagModifier tag replaces the parent's name, and the special "amp-block",
            // "amp-mask" and "amp-unmask" values are compared against this result.
            val nodeName = ampTag ?: text.name
            val isPrivacyBlock = nodeName == "amp-block"
            val view = (layoutInfo as? A_2)?.let { layoutNode ->
                layoutNode.getInteropView()
            }

            // The opacity argument gets the parent's value, while mOpacity gets the value
            // multiplied through this node's layers.
            val gestureState = GestureState(
                id,
                tag ?: "unknown",
                isPrivacyBlock,
                null,
                clippedBounds.h().toInt(),
                clippedBounds.k().toInt(),
                0f,
                (clippedBounds.i() - clippedBounds.h()).toInt(),
                (clippedBounds.e() - clippedBounds.k()).toInt(),
                scrollX,
                scrollY,
                null,
                nodeName,
                viewCache = null,
                false,
                null,
                opacity = text.opacity,
                mOpacity = opacity
            )
            // Registration happens before the early returns, so skipped subtrees and interop views
            // are still recorded on the parent.
            text.register(gestureState)
            // Skip analyzing the children
            if (gestureState.skipChildren) return Pair(gestureState, emptyList())

            // Handle interop views
            view?.let {
                // An interop view ends the Compose walk here and is handed on as the only child.
                val result = listOf(HierarchyNode(it, gestureState))
                return Pair(gestureState, result)
            }

            // Handle compose nodes
            val modifierIDs = modifierData.map { it.hash }
            // On first sight the stored list is empty, so any node with modifiers counts as
            // changed and its entry is rebuilt.
            val prevModifierIDs = nodeCache.byLayout.getOrPut(layoutInfo) { emptyList() }
            val modifierHashesChanged = prevModifierIDs != modifierIDs
            // Update cached modifier hashes and log the diff
            if (modifierHashesChanged) {
                if (logger.isLoggable(C4.a_2.a_3.DEBUG)) {
                    // Scans only the previous indices and logs once, at the first index that
                    // differs or falls past the new list's end.
                    for (i in prevModifierIDs.indices) {
                        if (i < modifierIDs.size && prevModifierIDs[i] == modifierIDs[i]) continue
                        logger.debug("Modifier hash changed for node: $id, layoutInfo: $layoutInfo, modifiers: ${modifierInfos.map { it.b() }} ")
                        break
                    }
                }
                nodeCache.byLayout[layoutInfo] = modifierIDs
            }

            val nodeChain = try {
                // The modifier chain is read by reflection; if it is unreadable, headNode is null
                // and no modifier gets a compat node.
                LayoutFieldCache.nodesField.value?.get(layoutInfo)
            } catch (_: Throwable) {
                null
            }
            val headNode = if (nodeChain != null) {
                try {
                    ModifierChainFields.headField.value?.get(nodeChain) as? Modifier.Node
                } catch (_: Throwable) {
                    null
                }
            } else {
                null
            }
            // Follows child links from the head, and zip below stops at the shorter of this chain
            // and modifierData.
            val modifierNodes = generateSequence(headNode) { it.child }.asIterable()
            var hasCompatNode = false
            val modifierNodeData =
                modifierData.zip(modifierNodes).map { (modifierData, modifierNode) ->
                    val compatNode = findCompatNode(modifierNode)
                    if (compatNode != null) hasCompatNode = compatNode != null
                    ModifierNodeData(modifierData, compatNode)
                }
            // With no session found on this node, the parent's session is inherited, so every
            // descendant of a text field is treated as input too.
            val actualInputSession = inputSession ?: hierarchyNode.inputSession

            // Tags override the configured mask level
            val shouldMask = when (nodeName) {
                "amp-unmask" -> false
                "amp-mask" -> true
                else -> when (viewCache.privacyConfig.maskLevel?.ordinal) {
                    // With no mask level configured and no mask tag, nothing is masked.
                    null -> false
                    // Level 0 masks only non-text nodes whose session keyboard type equals one of
                    // the four listed c_2.b values.
                    0 -> if (actualInputSession == null) {
                        false
                    } else {
                        val keyboardType = actualInputSession.q()
                        val keyboardTypes = c_2.b
                        (c_2.n(keyboardType, keyboardTypes.g()) ||
                            c_2.n(keyboardType, keyboardTypes.f()) ||
                            c_2.n(keyboardType, keyboardTypes.e()) ||
                            c_2.n(keyboardType, keyboardTypes.c())) && !isText
                    }
                    // Level 1 masks any non-text node with a session; for example, a text field's
                    // inner layout is masked while a plain Text node is not.
                    1 -> actualInputSession != null && !isText
                    // Level 2 masks both text and input nodes.
                    2 -> actualInputSession != null || isText
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            // Update the mutable ref and cache views that are associated with compose nodes
            if (hasCompatNode) {
                val mRect = modifierBounds

                val compositionDataRef = gestureState.compositionRef
                val mCacheId = gestureState.key
                val compositionName = gestureState.compositionName
                val compositionGroup = gestureState.group
                val compositionSlot = gestureState.slot

                val compositionData = CompositionData(
                    compositionName,
                    compositionGroup,
                    compositionSlot,
                    layoutInfo.density,
                    layoutInfo.layoutDirection,
                    mRect.l(),
                    modifierNodeData,
                    text.opacity,
                    shouldMask
                )
                // Reuse the cached entry only while group, slot and modifier hashes are unchanged
                var compositionEntry = viewCache.compositionEntries.get(mCacheId) as? CompositionEntry
                // A new entry replaces the cached one when none exists, the group or slot moved,
                // or the modifier hashes changed this call.
                if (compositionEntry == null ||
                    compositionEntry.group != compositionGroup ||
                    compositionEntry.slot != compositionSlot ||
                    modifierHashesChanged
                ) {
                    compositionEntry = CompositionEntry(compositionData, viewCache.logger)
                    viewCache.compositionEntries.put(mCacheId, compositionEntry)
                }
                // Written even when the entry is reused, so the gesture state always points at the
                // current cache entry.
                compositionDataRef.entry = compositionEntry
            }

            return Pair(
                gestureState,
                try {
                    (layoutInfo as LayoutNode).zSortedChildren.g().map { layoutNode ->
                        LayoutSnapshotInfo(
                            layoutInfo = layoutNode,
                            parent = gestureState,
                            maxLines = hierarchyNode.maxLines,
                            offset = offset,
                            inputSession = actualInputSession,
                        )
                    }
                } catch (_: Throwable) {
                    // Used when zSortedChildren throws: reads the children field reflectively and
                    // returns no children if that also fails.
                    val children = try {
                        @Suppress("UNCHECKED_CAST")
                        LayoutFieldCache.childrenField.value?.get(layoutInfo) as? b1.c_2<LayoutNode>
                    } catch (_: Throwable) {
                        null
                    }
                    children?.g()?.map { layoutNode ->
                        LayoutSnapshotInfo(
                            layoutInfo = layoutNode,
                            parent = gestureState,
                            maxLines = hierarchyNode.maxLines,
                            offset = offset,
                            inputSession = actualInputSession,
                        )
                    } ?: emptyList()
                },
            )
        }
        // Shared result for nodes that fail the attached, placed and non-zero size check.
        return EmptyHierarchy.result
    }
}
