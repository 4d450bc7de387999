/*
 * Turns one HierarchyNode (a view plus its parent NodeData) into a NodeData attached to that
 * parent, plus work items for its children that the caller must still process. Invisible views
 * yield EmptyHierarchy.EMPTY, and blocked views stop descent. Unmasked WebViews, and Flutter views
 * when the flag is on, get a recording session that is stored in the matching manager under the
 * node's view id. Other ViewGroups queue their children through buildChildNode, and leaf views get
 * a cached snapshot. Each child becomes either another HierarchyNode or, for Compose host views, a
 * LayoutSnapshotInfo rooted at the Compose LayoutNode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package norlavo

import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.Owner
import androidx.core.view.children
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Converts a hierarchy of views to [NodeData] objects.
 *
 * This class will filter out views that
 * 1. are detached or not visible
 * 2. don't have dimensions (height 0 or width 0)
 * 3. are nearly transparent
 * 4. are a [ViewStub]
 */
class ViewHierarchyBuilder(
    private val logger: DelegatingLogger,
    private val viewCache: ViewCache,
    private val webViewManager: WebMessageChannelManager,
    private val flutterViewManager: MaskedWebViewManager,
) {
    /**
     * Handles exactly one view and does not recurse: child views come back as work items, not as
     * built nodes.
     */
    fun buildNode(hierarchyNode: HierarchyNode): Pair<NodeData?, List<FactMeasurementGeometryAPIModel?>> {
        val context = hierarchyNode
        // E.g. an alpha of 0.0005 fails the 0.001 threshold, and a view 0 px wide fails on width
        // even when visible.
        val isVisible =
            context.view.isAttachedToWindow &&
                context.view.visibility == View.VISIBLE &&
                context.view.width > 0 &&
                context.view.height > 0 &&
                context.view.alpha >= 0.001 &&
                context.view !is ViewStub

        if (!isVisible) {
            logger.debugLazy(HierarchyLog(hierarchyNode))
            // Nothing is attached to the parent and no children are queued, so the hidden view's
            // whole subtree is skipped.
            return EmptyHierarchy.EMPTY
        }

        val parentNode = hierarchyNode.node

        // coords stays (0, 0) for views that have a View parent, so only views without one get
        // their screen location added to left/top.
        val coords = IntArray(2)

        // Views without a View parent are positioned by their location on screen.
        if (context.view.parent !is View) {
            context.view.getLocationOnScreen(coords)
        }

        // Density is applied only to WebView nodes below; e.g. left 300 px at density 2.0 gives x
        // 150, while div nodes keep raw pixels.
        val scale = context.view.context.resources.displayMetrics.density

        // Keyed by identity hash, so the same view instance keeps its id across builds; a newly
        // made id is also written into the view's NODE_TAG tag.
        val viewId =
            viewCache.viewIds.getOrPut(System.identityHashCode(context.view)) {
                IdGenerator.nextId().also {
                    context.view.setTag(MutableNode.NODE_TAG, it)
                }
            }

        // Resolve the mask value from the view's own tags, falling back to the parent's value.
        // Texture and surface views are masked unless the parent says otherwise.
        val parentTextValue = parentNode?.textValue
        // amp-mask is checked before amp-unmask; e.g. a TextureView under a parent with amp-unmask
        // inherits amp-unmask, and with no parent value it becomes amp-mask.
        var textValue =
            when {
                context.view.matchesTag("amp-mask") -> "amp-mask"
                context.view.matchesTag("amp-unmask") -> "amp-unmask"
                context.view is TextureView || context.view is SurfaceView -> parentTextValue ?: "amp-mask"
                else -> null
            }

        if (textValue == null) {
            textValue = parentTextValue
        }

        // Blocking comes only from this view's own amp-block tag and is not inherited from the
        // parent node.
        val blockRecording = context.view.matchesTag("amp-block")
        val currentNode =
            if (context.view is WebView) {
                // WebView iframe nodes divide position and size by density and truncate them, and
                // they carry no screen offset or scroll values.
                NodeData(
                    id = viewId,
                    iframe = context.view.javaClass.name,
                    blockRecording = blockRecording,
                    type = "iframe",
                    x = (context.view.left / scale).toInt(),
                    y = (context.view.top / scale).toInt(),
                    z = context.view.z,
                    width = (context.view.width / scale).toInt(),
                    height = (context.view.height / scale).toInt(),
                    transform = Matrix(context.view.matrix),
                    textValue = textValue,
                    scale = scale,
                    opacity = context.view.alpha,
                )
            } else {
                // Div nodes stay in pixels, with the screen offset added to left/top; clipChildren
                // is read only from ViewGroups and is false otherwise.
                NodeData(
                    id = viewId,
                    iframe = context.view.javaClass.name,
                    blockRecording = blockRecording,
                    type = "div",
                    x = context.view.left + coords[0],
                    y = context.view.top + coords[1],
                    z = context.view.z,
                    width = context.view.width,
                    height = context.view.height,
                    scrollX = context.view.scrollX,
                    scrollY = context.view.scrollY,
                    transform = Matrix(context.view.matrix),
                    textValue = textValue,
                    clipChildren = if (context.view is ViewGroup) context.view.clipChildren else false,
                    opacity = context.view.alpha,
                )
            }

        // The node is attached before any early return, so blocked, WebView and Flutter nodes
        // still appear in the parent's children.
        parentNode?.addChild(currentNode)

        // Do not process children if the current view should be blocked
        if (currentNode.blockRecording) {
            // A blocked node gets no snapshot, no background color and no child work items.
            return Pair(currentNode, emptyList())
        }

        // Other WebViews fall through to the ViewGroup branch below, since WebView is a ViewGroup.
        if (context.view is WebView && currentNode.textValue == "amp-unmask") {
            val webView = hierarchyNode.view as WebView
            val sessionViewId = currentNode.viewId
            // Without both message-channel features, no session is made, but the node is still
            // returned with no children.
            if (WebViewFeature.isFeatureSupported("CREATE_WEB_MESSAGE_CHANNEL") &&
                WebViewFeature.isFeatureSupported("POST_WEB_MESSAGE")
            ) {
                // A session is created once per node view id and reused on later builds.
                val session =
                    webViewManager.sessions.getOrPut(sessionViewId) {
                        val newSession =
                            WebViewRecordingSession(
                                sessionViewId,
                                webViewManager.script,
                                webViewManager.configuration,
                                WebViewStoreEvent(webViewManager),
                                webViewManager.logger,
                                WebViewMessageParser(),
                                Dispatchers.Main,
                                Dispatchers.Default,
                            )
                        if (!webView.isAttachedToWindow) {
                            newSession.start()
                            newSession.storeEvent = null
                            newSession.logger = null
                            webViewManager.sessions.remove(sessionViewId)
                        } else {
                            // The listener is given the view, the session, the manager and the id,
                            // so it can act on later attach-state changes.
                            webView.addOnAttachStateChangeListener(
                                WebViewAttachStateListener(webView, newSession, webViewManager, sessionViewId),
                            )
                        }
                        newSession
                    }
                // Initialisation is launched in the session's own scope on every build, not only
                // when the session is first created.
                session.launch {
                    session.waitForAndInitializeWebView(webView)
                }
            }

            // The WebView's child views are never queued.
            return Pair(currentNode, emptyList())
        }

        // Requires the flag and an exact class-name match, so a FlutterView subclass with another
        // class name takes the ViewGroup path instead.
        if (FlutterFlags.flutterEnabled.value && context.view.javaClass.name == "io.flutter.embedding.android.FlutterView") {
            val sessionViewId = currentNode.viewId
            val session =
                flutterViewManager.sessions.getOrPut(sessionViewId) {
                    val newSession =
                        FlutterViewSession(FlutterViewStoreEvent(flutterViewManager), flutterViewManager.logger)
                    if (!context.view.isAttachedToWindow) {
                        newSession.start()
                        newSession.storeEvent = null
                        newSession.logger = null
                        flutterViewManager.sessions.remove(sessionViewId)
                    } else {
                        context.view.addOnAttachStateChangeListener(
                            FlutterViewAttachStateListener(context.view, newSession, flutterViewManager, sessionViewId),
                        )
                    }
                    newSession
                }
            // This shadows the outer viewId: the child iframe uses the session's own generated id,
            // not the host view's id.
            val viewId = session.viewId
            val density = context.view.context.resources.displayMetrics.density
            val scaledWidth = currentNode.width
            val scaledHeight = currentNode.height
            val transformMatrix = Matrix()
            // The iframe copies the host's pixel size and mask value, sits at x 0, y 0 with a new
            // Matrix, and carries the display density as its scale.
            val flutterNode =
                NodeData(
                    id = viewId,
                    iframe = "FlutterIframe",
                    blockRecording = false,
                    type = "iframe",
                    x = 0,
                    y = 0,
                    z = 0.0f,
                    width = scaledWidth,
                    height = scaledHeight,
                    transform = transformMatrix,
                    textValue = currentNode.textValue,
                    scale = density,
                )
            currentNode.addChild(flutterNode)

            // Start the channel bridge if it is not attached yet
            val maskLevel = flutterViewManager.maskLevel
            val emitter = session.channelHandler
            // The bridge is attached only while binaryMessenger is null, so later builds do not
            // attach it again; before attaching, the callback is set and the processor is reset
            // just as start() resets it.
            if (emitter.binaryMessenger == null) {
                emitter.callback = FlutterSessionCallback(session)
                session.eventProcessor.run {
                    startTime = System.currentTimeMillis()
                    timeOffset = 0L
                    fullSnapshotSeen = false
                }
                session.channelHandler.attachToView(
                    context.view,
                    maskLevel,
                )
            }

            // Only children that pass FlutterChildFilter become work items, and null results from
            // buildChildNode are dropped; the Flutter host itself gets no snapshot or background.
            val children =
                if (context.view is ViewGroup) {
                    context.view.children.filter(FlutterChildFilter).toList()
                } else {
                    emptyList()
                }

            val childNodes =
                children.mapNotNull { childView ->
                    buildChildNode(childView, currentNode)
                }
            return Pair(currentNode, childNodes)
        }

        // ViewGroups use a plain background color when available and recurse into their children
        if (context.view is ViewGroup) {
            // Only a ColorDrawable counts as a plain color; any other background, such as a
            // gradient, or no background at all makes the group use a snapshot instead.
            val capturedBackgroundColor = (context.view.background as? ColorDrawable)?.color

            if (capturedBackgroundColor == null) {
                currentNode.renderData.snapshot =
                    viewCache.getSnapshot(context.view, currentNode.viewId, currentNode.textValue)
            } else {
                currentNode.backgroundColor = capturedBackgroundColor
            }

            // Unlike the Flutter branch, null results from buildChildNode stay in the returned
            // list.
            val nodes =
                context.view.children.map {
                    buildChildNode(it, currentNode)
                }

            return Pair(currentNode, nodes.toList())
        }

        // Other views take their snapshot from the view cache
        currentNode.renderData.snapshot = viewCache.getSnapshot(context.view, currentNode.viewId, currentNode.textValue)

        return Pair(currentNode, emptyList())
    }

    /**
     * Returns one work item for a child: a LayoutSnapshotInfo at Offset.Zero for Compose hosts,
     * null when no Compose root is found, and otherwise a HierarchyNode pointing at currentNode.
     */
    fun buildChildNode(
        view: View,
        currentNode: NodeData,
    ): FactMeasurementGeometryAPIModel? {
        // Compose hosts are recognised by a class-name substring, and only while the Compose flag
        // is on.
        if (ComposeFlags.composeEnabled.value &&
            view.javaClass.name
                .contains("AndroidComposeView")
        ) {
            val owner = view as? Owner
            // When the view is not an Owner, MissingRootLog is logged before the fallback runs,
            // even if the reflected method then returns a LayoutNode.
            val rootNode =
                owner?.root ?: run {
                    logger.debugLazy(MissingRootLog)
                    // The result is used only when the reflected method is present and returns a
                    // LayoutNode.
                    val fallback = OwnerReflection.getRootMethod.value?.invoke(view) as? LayoutNode
                    fallback
                }

            if (rootNode != null) {
                return LayoutSnapshotInfo(
                    rootNode = rootNode,
                    parentNode = currentNode,
                    parentViewId = currentNode.viewId,
                    offsets = Offset.Zero,
                )
            } else {
                logger.debugLazy(ViewNotComposeLog(view))
                return null
            }
        } else {
            return HierarchyNode(view, currentNode)
        }
    }
}
