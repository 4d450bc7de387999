/*
 * Keeps root-relative bounds of Compose layout nodes current during layout and passes them, with
 * semantics changes, to a SemanticsDispatcher, flushing everything from one posted task.
 * onCoordinatesDirty and positionChildren derive a node's offset from root from its parent's
 * cached offset and outer-to-inner offset. When that offset is unknown they fall back to walking
 * the coordinator chain and layer matrices into scratchRect. Each change raises needsDispatch,
 * semanticsChanged or boundsChanged, and scheduleFrame posts positionedDispatchTask at least 16 ms
 * ahead. dispatchPending, run by that task, consumes the three flags in a fixed order and reports
 * updated records and window changes to FrameClock.
 */
package app.layout.semantics

import android.os.Trace
import android.support.v4.media.session.b_2
import androidx.collection.Q_2
import androidx.collection.q_2
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.h0
import androidx.compose.ui.node.j0_2
import h2.p_2
import h2.t
import m1.c_2
import m1.h_2
import s1.d_2
import s1.f_2
import t1.b1_2
import t1.c1_2
import kotlin.math.max

/**
 * Tracks the root-relative bounds of layout nodes, records them in the
 * [SemanticsDispatcher] and dispatches pending changes from a posted task
 * ([dispatchPending]).
 */
class NodeLayoutTracker(
    private val owner: q_2,
) {
    private val dispatcher = SemanticsDispatcher()
    private val clock = FrameClock()

    /**
     * Set by markDispatchNeeded and cleared only at the start of dispatchPending's first block.
     */
    private var needsDispatch = false
    /**
     * Set on semantics updates and node removal; cleared when dispatchPending flushes semantics.
     */
    private var semanticsChanged = false
    /**
     * Accumulated by onRelocate and cleared when dispatchPending reports the window change.
     */
    private var boundsChanged = false

    /** callbacks invoked on every [dispatchPending] that finds the bounds dirty. */
    private val pendingCallbacks = Q_2<() -> Unit>()

    /** handle of the posted dispatch task; cancelled when superseded. */
    private var frameToken: Any? = null

    /** time the dispatch task was last scheduled for, or -1 before the first request. */
    private var nextFrameTime: Long = -1L

    /**
     * One instance is reused, so the same callback is posted every time scheduleFrame runs.
     */
    private val positionedDispatchTask: () -> Unit = PositionedDispatchTask()

    /** scratch rect that [dispatchBounds] accumulates the transformed node bounds into. */
    private val scratchRect: d_2 = d_2(0f, 0f, 0f, 0f)

    fun getDispatcher(): SemanticsDispatcher = dispatcher

    // ---- layout-phase entry points -------------------------------------

    /** Recomputes the outer-to-inner offset of [node] and repositions its children. */
    fun onCoordinatesDirty(node: LayoutNode) {
        // Does nothing unless h_2.b is true; positionChildren has the same gate.
        if (!h_2.b) return
        // calculate outerToInnerOffset
        val newOuterToInner = calculateOuterToInnerOffset(node)
        // With a usable offset the children can be placed by offset arithmetic alone; each direct
        // child is repositioned non-vitally, then the node itself is marked and a frame is
        // scheduled.
        if (Navigator.isValid(newOuterToInner)) {
            node.outerToInnerOffset__gyyYBs = newOuterToInner
            node.outerToInnerOffsetDirty = false
            val content = node._children
            val children = content.a
            val size = content.m()
            for (i in 0 until size) {
                positionChildren(children[i] as LayoutNode, false)
            }
            onNodePositioned(node)
            return
        }
        // offset unknown: fall back to the transformed bounds of the children
        dispatchChildBounds(node)
    }

    /** Records new window offsets and transform; the transform is dropped when its flags have bit 2 set. */
    fun onRelocate(id: Long, relocateId: Long, offset: FloatArray, width: Int, height: Int) {
        val flags = Navigator.matrixFlags(offset)
        // The mask tests the value 2 of the flags; when it is set, null replaces the transform.
        val anyChanged = clock.updateWindowState(id, relocateId, if ((flags and 2) != 0) null else offset, width, height)
        // OR-ing keeps an earlier unreported change set even when this update reports no change.
        boundsChanged = anyChanged || boundsChanged
    }

    // ---- semantics callbacks -------------------------------------------

    fun onSemanticsUpdated(node: LayoutNode, contentDescriptionChanged: Boolean, textChanged: Boolean) {
        // Updates for detached nodes are dropped, and no frame is scheduled for them.
        if (node.isAttached) {
            dispatcher.putSemantics(node.semanticsId, contentDescriptionChanged, textChanged)
            semanticsChanged = true
            scheduleFrame(true)
        }
    }

    // ---- dispatch ------------------------------------------------------

    fun dispatchPending() {
        val timeMs = c_2.b()
        // Read before needsDispatch and boundsChanged are cleared, so onGlobalChanged still runs
        // when either was set on entry.
        val needsLayout = needsDispatch || boundsChanged
        if (needsDispatch) {
            needsDispatch = false

            // Fire the registered callbacks first.
            val cbs = pendingCallbacks
            val content = cbs.a
            val n = cbs.b
            for (i in 0 until n) {
                (content[i] as () -> Unit).invoke()
            }

            // Report every record flagged as updated (bit 61) to the clock.
            val layoutData = dispatcher.layoutData
            val ids = dispatcher.layoutDataIds
            var i = 0
            // Records are three longs, x, y and flags; the size - 2 bound keeps i + 2 inside the
            // array, and the loop stops at whichever bound it hits first.
            while (i < layoutData.size - 2 && i < ids) {
                val flags = layoutData[i + 2]
                if ((flags ushr 61).toInt() and 0x1 != 0) {
                    // Keeps the low 26 bits; for example flags with bit 61 set and low bits 5 give
                    // typeStatus 5, while bits 26 to 63 are ignored.
                    val typeStatus = flags.toInt() and 0x3FFFFFF
                    val x = layoutData[i]
                    val y = layoutData[i + 1]
                    clock.updateRect(typeStatus, x, y, timeMs)
                }
                i += 3
            }

            val array = clock.pendingEntries()

            // Runs after the updated records have been sent to the clock, so the entries it walks
            // include those updates.
            batchOption(array.c, array.a)

            // Bounds are flushed only after the callbacks, the record scan and the entry walk, all
            // of which read the dispatcher's current layout data.
            dispatcher.flushBounds()
        }

        if (boundsChanged) {
            boundsChanged = false
            clock.onWindowChanged(timeMs)
        }

        if (needsLayout) {
            clock.onGlobalChanged(timeMs)
        }

        if (semanticsChanged) {
            semanticsChanged = false
            dispatcher.flushSemantics()
        }

        // Runs on every dispatch, including one that found all flags clear.
        clock.fireThrottled(timeMs)
    }

    /** Passes every value stored in an occupied slot of the clock's entry map to [b_2.a]. */
    private fun batchOption(
        ctrlBlock: Array<Any?>,
        popBlock: LongArray,
    ) {
        // Each long holds eight one-byte slot markers; the last long is excluded from the scan
        // range.
        val lastIx = popBlock.size - 2

        for (dataOrigin in 0..lastIx) {
            var mData = popBlock[dataOrigin]

            // skip groups in which no slot is occupied
            if (mData.inv().shl(7) and mData and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                // Yields 8 for every group except dataOrigin == lastIx, which gets 7; with
                // popBlock.size 3, lastIx is 1, so group 0 scans 8 slots and group 1 scans 7.
                val bitIx = 8.minus(
                    other = dataOrigin.minus(lastIx).inv().ushr(31),
                )

                repeat(bitIx) { dot ->
                    val t = mData.and(other = 255L)

                    // a metadata byte below 0x80 marks an occupied slot
                    if (t < 128L) {

                        // The slot index is group * 8 + byte, for example group 1 byte 3 gives
                        // index 11 in ctrlBlock.
                        val offset = dataOrigin.shl(3).plus(other = dot)

                        val any = ctrlBlock[offset]

                        b_2.a(any)

                    }

                    // Shifts the next slot's byte into the low 8 bits for the next test.
                    mData = mData.shr(bitCount = 8)
                }

                // Only the final group scans fewer than 8 slots, so this returns after it.
                if (bitIx != 8) {
                    return
                }
            }
        }
    }


    // ---- internals -----------------------------------------------------

    private inner class PositionedDispatchTask : () -> Unit {
        override fun invoke() {
            // Cleared before dispatching so that a scheduleFrame call made during dispatch sees no
            // posted task and is not skipped.
            frameToken = null
            Trace.beginSection("OnPositionedDispatch")
            try {
                dispatchPending()
            } finally {
                Trace.endSection()
            }
        }
    }


    fun markDispatchNeeded() {
        needsDispatch = true
    }


    /**
     * vital forces the bounds to be stored even when they equal the recorded absolute bounds.
     */
    private fun dispatchBounds(node: LayoutNode, vital: Boolean) {
        val measurePassDelegate = node.measurePassDelegate
        val width = measurePassDelegate.Y0()
        val height = measurePassDelegate.T0()
        // The shared scratch rect is overwritten on every call, so its contents are valid only
        // until the next dispatchBounds.
        val rect = scratchRect
        rect.g(0f, 0f, width.toFloat(), height.toFloat())

        // Move the rect by each coordinator's position from the outer coordinator
        // on, mapping it through every non-identity layer matrix.
        val outerCoordinator = node.outerCoordinator
        var coordinator: h0? = outerCoordinator
        while (coordinator != null) {
            val redrawOwner = coordinator.o2()
            val position = coordinator.w1()
            val x = p_2.i(position).toFloat()
            val y = p_2.j(position).toFloat()
            rect.m(f_2.e((x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)))
            coordinator = coordinator.v2()

            if (redrawOwner != null) {
                val fs = redrawOwner.b()

                if (!c1_2.a(fs)) {
                    b1_2.g(fs, rect)
                }
            }
        }

        // Dispatch unclipped bounds as int rect.
        val left = rect.b().toInt()
        val top = rect.d().toInt()
        val right = rect.c().toInt()
        val bottom = rect.a().toInt()

        // hasSameAbsoluteBounds here differs from hasSameBounds in dispatchSemanticsBounds, which
        // is used for the offset-based path.
        val semanticsId = node.semanticsId
        if (vital || !dispatcher.hasSameAbsoluteBounds(semanticsId, left, top, right, bottom)) {
            val parent = node.parent
            dispatcher.putBounds(
                id = semanticsId,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                pid = parent?.semanticsId ?: -1,
                hasClick = node.nodes.has_H91voCI(j0_2.a(1024)),
                hasScroll = node.nodes.has_H91voCI(j0_2.a(16)),
            )
        }
        // Dispatch is requested even when the bounds matched and nothing was stored.
        markDispatchNeeded()
    }


    /**
     * Walks up the parent chain recursively until it reaches a parent with a valid offset or the
     * root, caching each computed offset on the way down.
     */
    private fun updateOffsetFromRoot(node: LayoutNode) {

        // For a root node this own outer position is the whole offset from root.
        var newOffsetFromRoot = node.outerCoordinator.w1()

        val parent = node.parent
        if (parent != null) {
            var parentOffset = parent.offsetFromRoot_nOcc_ac
            if (!Navigator.isValid(parentOffset)) {
                updateOffsetFromRoot(parent)
                parentOffset = parent.offsetFromRoot_nOcc_ac
            }
            val y = if (Navigator.isValid(parentOffset)) {
                // A dirty parent offset is recomputed and cached here, so later siblings reuse it
                // instead of walking the parent's coordinators again.
                val offset = if (parent.outerToInnerOffsetDirty) {
                    calculateOuterToInnerOffset(parent)
                        .also { off ->
                            parent.outerToInnerOffset__gyyYBs = off
                            parent.outerToInnerOffsetDirty = false
                        }
                } else {
                    parent.outerToInnerOffset_nOcc_ac
                }

                if (Navigator.isValid(offset)) {
                    // Combines the parent's offset from root, the parent's outer-to-inner offset
                    // and this node's outer position.
                    p_2.m(p_2.m(parentOffset, offset), newOffsetFromRoot)
                } else {
                    // offset unknown
                    p_2.b.a()
                }
            } else {
                // offset unknown
                p_2.b.a()
            }
            newOffsetFromRoot = y
        }
        node.offsetFromRoot__gyyYBs = newOffsetFromRoot
    }


    /**
     * Accumulates positions from the inner coordinator outward, stopping before the outer one, so
     * the outer coordinator's own position is never included.
     */
    private fun calculateOuterToInnerOffset(node: LayoutNode): Long {
        val outerCoordinator = node.outerCoordinator
        var coordinator: h0? = node.innerCoordinator
        var offset = f_2.b.c()
        while (coordinator != null && coordinator !== outerCoordinator) {
            val redrawOwner = coordinator.o2()
            offset = h2.q_2.c(offset, coordinator.w1())
            coordinator = coordinator.v2()

            if (redrawOwner != null) {
                val fs = redrawOwner.b()
                val hasTransform = Navigator.matrixFlags(fs)
                // Flags equal to 3 leave the offset as it is and continue outward.
                if (hasTransform == 3) {
                    continue
                }
                // a layer matrix that can't be mapped leaves the offset unknown
                if ((hasTransform and 2) == 0) {
                    return p_2.b.a()
                }
                offset = b1_2.f(fs, offset)
            }
        }
        // If the inner and outer coordinators are the same, the loop never runs and only the
        // starting offset is converted.
        return h2.q_2.d(offset)
    }


    fun positionChildren(node: LayoutNode, vital: Boolean) {
        if (h_2.b) {
            val measurePassDelegate = node.measurePassDelegate
            val width = measurePassDelegate.Y0()
            val height = measurePassDelegate.T0()

            // The old offset and size are read before updateOffsetFromRoot and the lastSize write,
            // so the check below compares against the previous layout.
            val oldOffsetFromRoot = node.offsetFromRoot_nOcc_ac

            val size = node.lastSize_YbymL2g
            // lastSize packs width in the high 32 bits and height in the low 32; for example width
            // 100 and height 40 are stored as (100 shl 32) or 40.
            val sizeX = (size ushr 32).toInt()

            val sizeY = (size and 0xFFFFFFFF).toInt()

            updateOffsetFromRoot(node)

            val offsetFromRoot = node.offsetFromRoot_nOcc_ac
            if (!Navigator.isValid(offsetFromRoot)) {
                // An unknown offset falls back to the coordinator walk, which also covers layer
                // transforms.
                dispatchBounds(node, vital)
                return
            }

            node.lastSize_ozmzZPI = t.c((width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL))
            val offsetXi = p_2.i(offsetFromRoot)
            val offsetYi = p_2.j(offsetFromRoot)
            val right = offsetXi + width
            val bottom = offsetYi + height

            // Bounds are sent only when vital, the offset differs from the old one, or either
            // dimension changed; otherwise no dispatch is requested for this node.
            if (vital || !p_2.h(offsetFromRoot, oldOffsetFromRoot) || sizeX != width || sizeY != height) {
                dispatchSemanticsBounds(node, vital, offsetXi, offsetYi, right, bottom)
                return
            }
        }
    }


    private fun dispatchSemanticsBounds(
        node: LayoutNode,
        vital: Boolean,
        offsetXi: Int,
        offsetYi: Int,
        right: Int,
        bottom: Int,
    ) {
        val semanticsId = node.semanticsId
        // vital skips this comparison and always stores the bounds.
        if (vital || !dispatcher.hasSameBounds(
                semanticsId,
                offsetXi,
                offsetYi,
                right,
                bottom
            )
        ) {
            val pid = node.parent?.semanticsId ?: -1
            dispatcher.putBounds(
                id = semanticsId,
                left = offsetXi,
                top = offsetYi,
                right = right,
                bottom = bottom,
                pid = pid,
                hasClick = node.nodes.has_H91voCI(j0_2.a(1024)),
                hasScroll = node.nodes.has_H91voCI(j0_2.a(16)),
            )
        }
        // Runs even when the bounds were unchanged and putBounds was skipped.
        markDispatchNeeded()
    }


    /**
     * Depth first: each child's bounds are sent before its own children's.
     */
    private fun dispatchChildBounds(node: LayoutNode) {
        val content = node._children

        val children = content.a
        var i = 0
        val size = content.m()
        while (i < size) {
            val child = children[i] as LayoutNode
            dispatchBounds(child, false)
            dispatchChildBounds(child)
            i++
        }
    }

    fun scheduleFrame(immediate: Boolean) {
        // an immediate request with nothing posted yet is always scheduled
        val canSkip = !immediate || frameToken != null
        val absoluteTime = clock.nextDeadline()
        // A negative deadline from the clock means a skippable request posts nothing.
        if (canSkip && absoluteTime < 0L) return

        // Never re-schedule a frame at the same time; and never less than a frame from now.
        if (canSkip && nextFrameTime == absoluteTime) return

        val previous = frameToken
        if (previous != null) {
            c_2.e(previous)
        }

        val currentTimeMs = c_2.b()
        // For example at time 1000 a deadline of 1005 becomes 1016 with a 16 ms delay, and a
        // deadline of 1100 stays 1100 with a 100 ms delay.
        val scheduleAt = max(absoluteTime, currentTimeMs + 16L)

        // The clamped time is stored, so the equality skip above matches only a deadline that was
        // not clamped.
        nextFrameTime = scheduleAt
        frameToken = c_2.c(scheduleAt - currentTimeMs, positionedDispatchTask)
    }

    /**
     * Requests dispatch and records the position before scheduling, so the posted task finds
     * needsDispatch set.
     */
    fun onNodePositioned(node: LayoutNode) {
        markDispatchNeeded()
        dispatcher.putPosition(node.semanticsId)
        scheduleFrame(true)
    }

    /**
     * No frame is scheduled here; the removal is sent with the next dispatchPending that another
     * call schedules.
     */
    fun onNodeRemoved(node: LayoutNode) {
        dispatcher.removeBounds(node.semanticsId)
        markDispatchNeeded()
        semanticsChanged = true
    }
}
