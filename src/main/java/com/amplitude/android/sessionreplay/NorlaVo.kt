/*
 * Records the app's on-screen view hierarchy as a stream of replay events and hands them to a
 * storage and upload pipeline. Root views reported by Ga.a_2 are tracked per window, and the
 * pre-draw and global-layout callbacks on each decor view ask a debouncer for a snapshot.
 * captureSnapshot then walks every tracked root synchronously under a per-root time budget and
 * moves the merged tree to a single background thread for post-processing. There the first tree,
 * or any tree after the screen size changes, becomes a full snapshot, and later trees become diffs
 * against the previous tree held in replayState. Recording is gated by shouldRecord, whose inputs
 * change in setSessionId, onConfigChangedHandler and onTrimMemory.
 */
package com.amplitude.android.sessionreplay

import Ga.e_2
import Ga.g_2
import Ic.l_2
import J3.a_2
import M3.d_2
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.NorlaVoConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import fe.L_2
import fe.M_2
import fe.a0_2
import fe.i_2
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import qe.c_2
import v3.A0_2
import v3.A3_2
import v3.A_2
import v3.B1_2
import v3.C1_2
import v3.E3_2
import v3.E_2
import v3.F0_2
import v3.F1_2
import v3.F3_2
import v3.F_2
import v3.H0_2
import v3.H2_2
import v3.I_2
import v3.J3_2
import v3.K0_2
import v3.K3_2
import v3.K_2
import v3.L0_2
import v3.M2_2
import v3.N2_2
import v3.O0_2
import v3.O3_2
import v3.P3_2
import v3.Q0_2
import v3.Q2_2
import v3.Q_2
import v3.R2_2
import v3.T0_2
import v3.U1_2
import v3.U3_2
import v3.V0_2
import v3.V2_2
import v3.W2_2
import v3.X0_2
import v3.X2_2
import v3.Y_2
import v3.Z1_2
import v3.b0_2
import v3.c1_2
import v3.c4_2
import v3.d4_2
import v3.e1_2
import v3.e2_2
import v3.e4_2
import v3.f3_2
import v3.f4_2
import v3.g1_2
import v3.i0_2
import v3.i1_2
import v3.i4_2
import v3.j1_2
import v3.j2_2
import v3.j3_2
import v3.j4_2
import v3.k4_2
import v3.l1_2
import v3.l3_2
import v3.m0_2
import v3.m3_2
import v3.n0_2
import v3.o1_2
import v3.o2_2
import v3.o3_2
import v3.p2_2
import v3.p3_2
import v3.q1_2
import v3.r0_2
import v3.t1_2
import v3.t2_2
import v3.u1_2
import v3.u2_2
import v3.u3_2
import v3.u_2
import v3.w3_2
import v3.x1_2
import v3.y1_2
import v3.y2_2
import v3.y3_2
import v3.z_2
import wc.k_2

/**
 * Constructing an instance starts everything: the init block warms up reflection, wires network
 * monitoring, fetches remote config, queues storage cleanup, starts the upload pipeline and, with
 * autoStart, calls start. context must be the Application itself, because it is cast to
 * Application when the application field is initialized; any other Context makes construction
 * throw.
 */
@Suppress("LongParameterList")
class NorlaVo(
    internal val apiKey: String,
    internal val context: Context,
    internal var deviceId: String,
    internal var sessionId: Long,
    internal var optOut: Boolean = false,
    internal var sampleRate: Number = 0.0,
    internal var logger: a_2? = LogcatLogger(),
    enableRemoteConfig: Boolean = true,
    internal var serverZone: d_2 = d_2.US,
    internal var serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    internal val internalOptions: InternalOptions = InternalOptions(),
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    internal val library: String = "session-replay-android/$VERSION",
    private val autoStart: Boolean = true,
    internal val uiChangeCallback: (() -> Unit)? = null,
) : Application.ActivityLifecycleCallbacks,
    ComponentCallbacks2,
    L_2 {
    /**
     * First gate in shouldRecord; while false, nothing is captured or stored through the recording
     * paths.
     */
    internal var isStarted: Boolean = false
    /**
     * Written only by checkMemory. It turns on through onTrimMemory and can turn off again only in
     * setSessionId, so once set it lasts at least until the session id changes.
     */
    private var lowMemoryMode: Boolean = false
    private lateinit var unmeteredConnectivityChecker: X2_2
    private lateinit var unmeteredNetworkListener: l3_2
    /**
     * Defaults to 10,000,000 when no bandwidth limit is passed; the value seeds
     * bandwidthThrottler.
     */
    private var bandwidthLimitBytesValue: Int = bandwidthLimitBytes ?: 10_000_000
    /**
     * The caller's limit in decimal megabytes, with a floor of 94,371,840 bytes. For example, 50
     * gives 50,000,000, which loses to the floor, while the default of 100 gives 100,000,000.
     * Multiplying by a Long keeps large megabyte values from overflowing Int.
     */
    internal var storageLimitBytes: Long =
        Math.max(
            94_371_840L,
            (storageLimitMB ?: 100) * 1_000_000L,
        )
    private val norlaVoDispatchers = u1_2()

    internal var captureEnabled: Boolean = true
    /**
     * Keys of images already emitted, compared against c4_2.a. Both snapshot builders use it to
     * emit each image once, and fullSnapshot clears it. It is only touched from tasks on
     * backgroundProcessor.
     */
    private var existingImageIdentifiers: MutableList<String> = mutableListOf()
    /**
     * Must be rebuilt whenever deviceId or sessionId changes, as setDeviceId and setSessionId do,
     * or getNorlaVoProperties reports a stale id.
     */
    private var norlaVoId: String = getNorlaVoId()

    internal val norlaVoLogger: y1_2 = y1_2(logger)

    // Helper classes
    private val debouncer = y3_2(this, norlaVoLogger)
    private val viewCache: A_2 = A_2(privacyConfig, norlaVoLogger)
    /**
     * Single worker thread. Snapshot processing, cache swaps on config changes, evictions on
     * memory pressure and flushes all run here one at a time, in submission order.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
    private val webViewManager = g1_2(V0_2(this), norlaVoLogger, context)

    internal val gson: B7.d_2 = B7.d_2()
    internal val prettyGson: B7.d_2 =
        B7.d_2().o().d().b()

    // Capture states
    internal val replayState: o1_2 = o1_2()
    /**
     * Incremented once per event built, so meta, full and incremental events share one increasing
     * sequence.
     */
    internal val snapshotSequence = AtomicLong()

    /**
     * Shared by every root walk in captureSnapshot.
     */
    private val snapshot = p2_2(norlaVoLogger, viewCache, webViewManager)

    private val packer = K0_2()
    /**
     * Chosen once at construction from internalOptions.pack: u3_2 around the shared packer when
     * packing is on, otherwise A3_2 bound to this instance.
     */
    internal val packFn: l_2 =
        if (internalOptions.pack) {
            u3_2(packer)
        } else {
            A3_2(this)
        }

    // Sampler
    internal var sampler = t1_2(sampleRate)

    // Transformer
    private val transformer = N2_2()

    // Storage + upload
    internal val storage = Y_2(this, context, norlaVoLogger)
    /**
     * Starts from bandwidthLimitBytesValue; its a flag is later set from the connectivity check in
     * attachNetworkListener.
     */
    internal val bandwidthThrottler = w3_2(bandwidthLimitBytesValue, storage, norlaVoLogger)
    private val uploadPipeline = H0_2(this, storage, norlaVoDispatchers, norlaVoLogger, bandwidthThrottler)
    internal val norlaVoServer = C1_2(norlaVoLogger)
    private val remoteConfigServer = RemoteConfigServer(serverZone, norlaVoLogger)
    /**
     * The initial config is built from constructor values, with captureEnabled forced to true.
     * Remote values arrive later through onConfigChangedHandler.
     */
    private val configManager =
        ConfigManager(
            apiKey,
            optOut,
            enableRemoteConfig,
            NorlaVoConfig(
                privacyConfig = privacyConfig,
                samplingConfig =
                    SamplingConfig(
                        captureEnabled = true,
                        sampleRate = sampleRate.toDouble(),
                    ),
            ),
            remoteConfigServer,
            storage,
            norlaVoDispatchers,
            norlaVoLogger,
        )

    /**
     * Held weakly, and each get() result is null-checked, so a collected Application just skips
     * registration or the memory check.
     */
    private val application: WeakReference<Application?> = WeakReference(context as Application)
    /**
     * Routes root view additions to rootViewAdded and removals to rootViewRemoved.
     */
    private val onRootViewsChangedListener: Ga.d_2 =
        Ga.d_2 { view, isAdded ->
            if (isAdded) {
                rootViewAdded(view)
            } else {
                rootViewRemoved(view)
            }
        }

    /**
     * Resolved on first use, which is the first getScreenDimensions call.
     */
    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    internal val startMutex: qe.a_2 = c_2.b(false, 1, null)

    /**
     * Runs after every property declared above it is initialized, so bootstrap can use storage,
     * the pipeline and configManager.
     */
    init {
        warmUpReflectionUtils()
        bootstrap()
    }

    /**
     * Registers everything capture depends on: the network listener, the root view tracker, a pass
     * over roots that already exist, and the lifecycle and component callbacks. Any throwable is
     * reported to Diagnostics and logged rather than rethrown, so a failure partway leaves the
     * earlier registrations in place.
     */
    fun attachAllListeners() {
        try {
            startNetworkListener()
            Ga.a_2.a().add(onRootViewsChangedListener)
            // Windows already on screen when listening starts would never be reported as added, so
            // they are attached here directly.
            for (root in Ga.a_2.b()) {
                rootViewAdded(root)
            }

            application.get()?.registerActivityLifecycleCallbacks(this)
            application.get()?.registerComponentCallbacks(this)
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "startup")
            norlaVoLogger.d(x1_2(e))
        }
    }

    /**
     * Must run before startNetworkListener, which uses the lateinit listener created here;
     * bootstrap calls it first. The throttler flag is the negation of X2_2.a(), so it is true when
     * that check returns false.
     */
    private fun attachNetworkListener() {
        unmeteredConnectivityChecker = X2_2(context, norlaVoLogger)
        bandwidthThrottler.a = !unmeteredConnectivityChecker.a()

        unmeteredNetworkListener = l3_2(context, norlaVoLogger)
        unmeteredNetworkListener.c = B1_2(this)
    }

    companion object {
        const val AMPLITUDE_SR_ID = "[Amplitude] Session Replay ID"

        const val DEBOUNCER_DELAY_MS: Long = 100

        const val LIBRARY = "session-replay-android"

        /**
         * Name given to the merged root node built in captureSnapshot.
         */
        const val SR_ROOT = "sr_root"

        const val VERSION = "0.20.14"

        /**
         * Each of these three helpers replaces the view's tag with a marker string. Any other tag
         * the app stored on that view is lost, and the last of mask, unmask or block called wins.
         */
        fun mask(view: View) {
            view.tag = "amp-mask"
        }

        fun unmask(view: View) {
            view.tag = "amp-unmask"
        }

        fun block(view: View) {
            view.tag = "amp-block"
        }
    }

    /**
     * Builds fresh listeners on every call, but registers them only for a decor view that has no
     * entry in replayState.g yet.
     */
    fun attachToView(
        decorView: View,
        window: Window,
    ) {
        norlaVoLogger.a(F1_2(decorView))

        val onPreDrawListener =
            ViewTreeObserver.OnPreDrawListener {
                onViewUpdatedHandler()
            }

        val onGlobalLayoutListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                onViewUpdatedHandler()
            }

        val onTouchEventListener = getOnTouchEventListener()

        val listeners =
            j1_2(
                onPreDrawListener,
                onGlobalLayoutListener,
                onTouchEventListener,
                window,
            )
        // This is the list of tracked roots that captureSnapshot walks. The check keeps a
        // re-attached decor view from being captured twice.
        if (!replayState.f.contains(decorView)) {
            replayState.f.add(decorView)
        }
        // Listeners are registered only once per decor view
        if (!replayState.g.containsKey(decorView)) {
            // When the key already exists, the listener objects built above are dropped and the
            // earlier ones stay active.
            replayState.g.put(decorView, listeners)
            decorView.viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
            // The touch listener goes on the list that g_2.b returns for the window.
            g_2.b(window).add(onTouchEventListener)
        }
    }

    /**
     * Order matters here. The replay id is refreshed, network monitoring is created before
     * anything starts it, remote config is requested with onConfigChangedHandler as the callback,
     * and storage cleanup and U1_2 are queued on norlaVoDispatchers. The upload pipeline is then
     * marked active before its two coroutines are launched, and start runs last, only when
     * autoStart is set.
     */
    private fun bootstrap() {
        norlaVoId = getNorlaVoId()

        attachNetworkListener()

        configManager.fetchRemoteConfig(context, library, this::onConfigChangedHandler)

        storageCleanup()

        norlaVoDispatchers.a(U1_2(this, null))

        // Set true here and back to false in shutdown.
        uploadPipeline.i = true
        uploadPipeline.b.a(k4_2(uploadPipeline, null))
        val pipelineDispatchers = uploadPipeline.b
        i_2.d(pipelineDispatchers.a, pipelineDispatchers.b, null, e1_2(f4_2(uploadPipeline, null), null), 2, null)

        if (autoStart) {
            start()
        }
    }

    /**
     * Walks each tracked root on the calling thread, then hands the merged tree to
     * backgroundProcessor. Nothing happens unless shouldRecord allows it.
     */
    fun captureSnapshot() {
        if (shouldRecord()) {
            val start = System.currentTimeMillis()
            val screenSize = getScreenDimensions()
            val snapshotResults: List<Result<i4_2>> =
                replayState.f
                    .filter { F_2.a(it) }
                    .map { rootView ->
                        val queue = k_2<m3_2>()
                        val createStart = System.currentTimeMillis()
                        try {
                            queue.add(m3_2(rootView, null))
                            var rootNode: i4_2? = null
                            // Walk the view tree for at most 10 ms per root view
                            while (queue.isNotEmpty() && System.currentTimeMillis() - createStart < 10L) {
                                val node = snapshot.a(queue)
                                if (rootNode == null) {
                                    rootNode = node
                                }
                            }
                            // There are three outcomes. A drained queue with a root node is a
                            // success. A queue still holding items means the 10 ms budget ran out,
                            // for example a walk still going at 11 ms. A drained queue with no
                            // node means snapshot.a produced nothing.
                            if (queue.isEmpty() && rootNode != null) {
                                Result.success(rootNode)
                            } else if (queue.isNotEmpty()) {
                                Result.failure<i4_2>(u2_2("Time limit reached"))
                            } else {
                                Result.failure<i4_2>(u2_2("Root node is null"))
                            }
                        } catch (e: Throwable) {
                            // Exceptions become a failure result, so the other roots are still
                            // walked.
                            Diagnostics.trackError(e, "Snapshot.create")
                            Result.failure<i4_2>(e)
                        }
                    }

            // A single failed root discards the whole capture. The elapsed time is logged and a
            // new snapshot is requested through the debouncer, so no partial screen is emitted.
            val failure = snapshotResults.firstOrNull { it.isFailure }
            if (failure != null) {
                val end = System.currentTimeMillis()
                norlaVoLogger.d(Z1_2(failure, end - start))
                submitSnapshot()
                return
            }

            // The merged root takes one j3_2.c() value, and each child root is given its own value
            // through i before merging.
            val rootId = j3_2.c()
            val rootNodes = snapshotResults.mapNotNull { it.getOrNull() }
            rootNodes.forEach { node -> node.i(j3_2.c()) }
            // Merge the root nodes into a single root node and fill available space
            val mergedRootNode =
                i4_2(
                    rootId, SR_ROOT, false, null, 0, 0, 0.0f, screenSize.x, screenSize.y, 0, 0, null, null,
                    rootNodes.toMutableList(), false, null, 0.0f, 0.0f, 532674872,
                )
            // This duration covers only the synchronous walk; processSnapshot later measures from
            // the same start.
            val end = System.currentTimeMillis()
            val duration = end - start

            // Track capture time metrics
            val debugLogger = i1_2.a
            // Capture totals are accumulated only when i1_2.a exists and accepts DEBUG. e sums
            // milliseconds and c counts captures, so e / c is the mean capture time.
            if (debugLogger != null && debugLogger.c(a_2.a_3.DEBUG)) {
                i1_2.e += duration.toFloat()
                i1_2.c++
            }
            Diagnostics.trackCaptureMs(duration)

            norlaVoLogger.a(e2_2(duration))
            // start is passed as the timestamp, so the 500 ms limit in processSnapshot also counts
            // time this task waits in the queue.
            backgroundProcessor.submit {
                try {
                    processSnapshot(mergedRootNode, start, screenSize)
                } catch (e: Throwable) {
                    Diagnostics.trackError(e, "submitSnapshot")
                    norlaVoLogger.b(e, j2_2(e))
                }
            }
        }
    }

    /**
     * Maps the system low-memory flag onto lowMemoryMode. When no ActivityManager is available,
     * the status is UNKNOWN and the previous mode is kept.
     */
    private fun checkMemory() {
        val activityManager = application.get()?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryStatus =
            if (activityManager == null) {
                b0_2.UNKNOWN
            } else {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                if (memoryInfo.lowMemory) b0_2.LOW else b0_2.OK
            }
        lowMemoryMode =
            when (memoryStatus) {
                b0_2.UNKNOWN -> lowMemoryMode // assume that no applicable ActivityManager is equivalent to an indeterminate memory status
                b0_2.LOW -> true
                b0_2.OK -> false
            }
    }

    /**
     * Reverses attachAllListeners; the network listener is stopped only if it was ever created.
     * Failures go to Diagnostics only, not to the logger.
     */
    fun detachAllListeners() {
        try {
            stopNetworkListener()

            Ga.a_2.a().remove(onRootViewsChangedListener)
            // Every tracked decor view is passed to replayState.a, the same call detachFromView
            // makes for a single view.
            replayState.f.forEach { decorView -> replayState.a(decorView) }

            application.get()?.unregisterComponentCallbacks(this)
            application.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "detach all listeners")
        }
    }

    private fun detachFromView(decorView: View) {
        norlaVoLogger.a(o2_2(decorView))

        replayState.a(decorView)
    }

    /**
     * Skipped entirely when opted out or when capture is disabled. Otherwise a FLUSH request is
     * queued behind any snapshot work already submitted to the background thread.
     */
    fun flush() {
        if (!optOut && captureEnabled) {
            backgroundProcessor.submit {
                uploadReplayEvents()
            }
        }
    }

    fun eventToJson(event: o3_2): String = gson.s(event)

    /**
     * Emits a meta event and then a snapshot event, each taking the next sequence number; from 7,
     * they get 8 and 9. Clearing the image keys first means every image in this tree is emitted
     * again in this snapshot.
     */
    private fun fullSnapshot(
        viewNodeTree: i4_2,
        screenSize: Point,
        timestamp: Long,
    ) {
        norlaVoLogger.a(t2_2.a)
        val metaEvent =
            d4_2(
                screenSize.x,
                screenSize.y,
                timestamp,
                "android://${context.packageName}",
                snapshotSequence.incrementAndGet(),
            )
        norlaVoLogger.a(y2_2(this, metaEvent))

        // Transform
        existingImageIdentifiers.clear()
        val canvasDrawCommands = mutableListOf<c4_2>()
        val transformedNodeTree = transformer.e(viewNodeTree, canvasDrawCommands)
        // Only the first draw command for each key a is passed to transformer.b; repeats within
        // the tree yield nothing.
        val bitmapCommands =
            canvasDrawCommands.mapNotNull {
                if (!existingImageIdentifiers.contains(it.a)) {
                    existingImageIdentifiers.add(it.a)
                    transformer.b(it.b, it.a)
                } else {
                    null
                }
            }

        val html = bitmapCommands.joinToString("\n")

        // With transform on, the transformed tree is wrapped in html, head and body elements. The
        // joined image output goes into a style element whose first argument is 1. With transform
        // off, the tree captured in captureSnapshot is sent as is.
        val serializedViewNodeTree: K_2 =
            if (internalOptions.transform) {
                val styleNode =
                    j3_2(1, "style", null, listOf(r0_2(html, A0_2.a())), 116)
                val headNode =
                    j3_2(A0_2.a(), "head", null, listOf(styleNode), 116)
                val bodyNode =
                    j3_2(j3_2.b(), "body", null, listOf(transformedNodeTree), 116)
                j3_2(A0_2.a(), "html", null, listOf(headNode, bodyNode), 116)
            } else {
                viewNodeTree
            }

        val snapshotEvent =
            E3_2(
                serializedViewNodeTree,
                timestamp,
                snapshotSequence.incrementAndGet(),
                A0_2.a(),
            )

        // Payloads are pretty-printed to the logger only when both logPayloads and pack are on.
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.s(snapshotEvent))
        }

        // Storing the events and setting a = true with the screen size in c happen together under
        // the replayState lock. processSnapshot reads a and c to decide whether the next tree can
        // be a diff.
        synchronized(replayState) {
            storeEventsForSession(listOf(metaEvent, snapshotEvent), sessionId)
            replayState.apply {
                a = true
                c = screenSize
            }
        }
    }

    private fun getOnTouchEventListener(): e_2 =
        H2_2(this)

    /**
     * On API 30 and later, the size is taken from the current window metrics bounds; on older
     * versions it is the real size of the default display.
     */
    private fun getScreenDimensions(): Point {
        val point = Point()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            point.x = bounds.width()
            point.y = bounds.height()
        } else {
            windowManager.defaultDisplay.getRealSize(point)
        }

        return point
    }

    /**
     * Returns the server URL for the given server zone with custom serverUrl precedence.
     * @param serverZone The server zone
     * @return The appropriate server URL for the given server zone or custom serverUrl if provided
     */
    fun getServerUrl(serverZone: d_2): String =
        // Custom serverUrl takes precedence - assume it's a complete URL and use as-is
        serverUrl ?: if (serverZone == d_2.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }

    /**
     * Joins the two ids with a slash; for example, device "abc" and session 42 give "abc/42".
     */
    private fun getNorlaVoId(): String = deviceId + "/" + sessionId

    /**
     * Diffs the previous tree against the new one with F0_2.a and stores one event holding the
     * additions, deletions and updates. It returns without storing anything, and without using a
     * sequence number, when there is no previous tree or the diff is empty.
     */
    private fun incrementalSnapshot(
        viewNodeTree: i4_2,
        timestamp: Long,
    ) {
        val previousViewTree = replayState.b ?: return
        val previousNodes = listOf(previousViewTree)
        val canvasDrawCommands = mutableListOf<c4_2>()
        norlaVoLogger.a(M2_2.a)

        val diffResult = F0_2.a(previousNodes, listOf(viewNodeTree))
        val (added, removed, updated) = diffResult
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) {
            norlaVoLogger.a(R2_2.a)
            return
        }

        val adds =
            added.map {
                var child: K_2 = it
                if (internalOptions.transform) {
                    child = transformer.e(it, canvasDrawCommands)
                }
                Q2_2(child, it.z() ?: j3_2.b(), it.y())
            }

        val deletions = removed.map { m0_2(it.a(), it.z()) }
        // Updates use the new side of each pair, b(), and always go through transformer.d,
        // whatever internalOptions.transform says.
        val updates =
            updated.map { pair ->
                val node = pair.b()
                V2_2(node.a(), transformer.d(node, canvasDrawCommands))
            }

        // New images found while transforming become extra additions placed after the node
        // additions. Each one wraps transformer.b output in r0_2 with a fresh A0_2.a() value and
        // passes 1 as the second argument, the value fullSnapshot gave its style element.
        val bitmapCommands =
            canvasDrawCommands
                .mapNotNull {
                    if (!existingImageIdentifiers.contains(it.a)) {
                        existingImageIdentifiers.add(it.a)
                        val textNodeId = A0_2.a()
                        Q2_2(r0_2(transformer.b(it.b, it.a), textNodeId), 1, null)
                    } else {
                        null
                    }
                }

        val additions = adds + bitmapCommands
        val record =
            J3_2(
                additions,
                deletions,
                updates,
            )
        val incrementalUpdate =
            O3_2(
                record,
                timestamp,
                snapshotSequence.incrementAndGet(),
            )

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.s(incrementalUpdate))
        }

        storeEventsForSession(listOf(incrementalUpdate), sessionId)
    }

    /**
     * A session id of 0 or below counts as no session, and shouldRecord then refuses to record.
     */
    private fun isSessionIdValid() = sessionId > 0

    fun onConfigChangedHandler(
        oldConfig: NorlaVoConfig,
        newConfig: NorlaVoConfig,
    ) {
        // The privacy config is swapped and the cache emptied on backgroundProcessor only when the
        // mask level actually changes. Entries computed under the old level are then not reused by
        // later post-processing.
        if (newConfig.privacyConfig != null && oldConfig.privacyConfig?.maskLevel != newConfig.privacyConfig.maskLevel) {
            backgroundProcessor.submit {
                viewCache.a = newConfig.privacyConfig
                viewCache.c.evictAll()
            }
        }
        // Null fields in the sampling config leave the current values in place; a new rate also
        // rebuilds the sampler.
        if (newConfig.samplingConfig != null) {
            if (newConfig.samplingConfig.sampleRate != null) {
                sampleRate = newConfig.samplingConfig.sampleRate
                sampler = t1_2(newConfig.samplingConfig.sampleRate)
            }
            if (newConfig.samplingConfig.captureEnabled != null) {
                captureEnabled = newConfig.samplingConfig.captureEnabled
            }
        }
    }

    /**
     * Returning true means that, as a pre-draw listener, it never cancels the frame.
     */
    private fun onViewUpdatedHandler(): Boolean {
        submitSnapshot()
        return true
    }

    /**
     * Pre-order recursion: each node is handled with viewCache before its children, and the
     * recursion depth equals the tree depth.
     */
    private fun postProcessSnapshot(viewNodeTree: i4_2) {
        viewNodeTree.f(viewCache, norlaVoLogger)
        // postprocess nodes depth first
        viewNodeTree.m().forEach { child -> postProcessSnapshot(child) }
    }

    /**
     * Runs on backgroundProcessor. Trees older than 500 ms are dropped: a capture started at 1,000
     * and processed at 1,600 is 600 ms old and is discarded, leaving the previous tree as the diff
     * base.
     */
    private fun processSnapshot(
        viewNodeTree: i4_2,
        timestamp: Long,
        screenSize: Point,
    ) {
        val duration = System.currentTimeMillis() - timestamp
        norlaVoLogger.a(F3_2(duration))

        if (duration > 500) {
            norlaVoLogger.a(K3_2(duration))
            return
        }

        postProcessSnapshot(viewNodeTree)

        // Track snapshot processing metrics
        val debugLogger = i1_2.a
        // On every 50th processed snapshot, such as the 50th and 100th, up to five entries of
        // i1_2.b sorted by T0_2 are logged, each with its average b / c.
        if (debugLogger != null && debugLogger.c(a_2.a_3.DEBUG)) {
            i1_2.a(viewNodeTree)
            i1_2.d++
            if (i1_2.d % 50 == 0) {
                val stats: List<O0_2> = i1_2.b.values.sortedWith(T0_2())
                i1_2.a?.a(X0_2.a)
                for (index in 0 until minOf(5, stats.size)) {
                    val methodStats = stats[index]
                    val averageDuration = methodStats.b / methodStats.c
                    i1_2.a?.a(c1_2(methodStats, averageDuration))
                }
            }
        }

        // A diff needs three things: a previous tree, a stored full snapshot (a), and a screen
        // size equal to the one stored then. A rotation that changes the size forces a full
        // snapshot. The new tree becomes the base either way, even when the diff was empty.
        replayState.run {
            if (b != null && a && c == screenSize) {
                incrementalSnapshot(viewNodeTree, timestamp)
            } else {
                fullSnapshot(viewNodeTree, screenSize, timestamp)
            }

            // Automatically update old tree with new tree
            b = viewNodeTree
        }
    }

    /**
     * Roots without a window are ignored. When g_2.c reports 0 for the root, attaching is left to
     * P3_2, registered on the window through g_2.d. Otherwise the decor view, if it already
     * exists, is attached now.
     */
    private fun rootViewAdded(rootView: View) {
        val window =
            g_2.a(rootView)
                ?: return
        if (g_2.c(rootView) == 0) {
            g_2.d(window, P3_2(this, window))
            return
        }
        window.peekDecorView()?.let { decorView ->
            attachToView(decorView, window)
        }
    }

    /**
     * Only windows whose decor view already exists are detached.
     */
    private fun rootViewRemoved(view: View) {
        val window =
            g_2.a(view)
                ?: return
        window.peekDecorView()?.let { decorView ->
            detachFromView(decorView)
        }
    }

    private fun startNetworkListener() {
        unmeteredNetworkListener.b()
    }

    private fun stopNetworkListener() {
        // The guard lets detachAllListeners run even when the lateinit listener was never
        // assigned.
        if (::unmeteredNetworkListener.isInitialized) {
            unmeteredNetworkListener.c()
        }
    }

    private fun storageCleanup() {
        norlaVoDispatchers.a(i0_2(this, null))
    }

    /**
     * Each event is wrapped as a WRITE in l1_2 and passed to uploadPipeline.f.j, one call per
     * event, in list order. The snapshot builders call this directly from the background thread;
     * storeEventsForSessionInBackgroundQueue adds the shouldRecord check for outside callers.
     */
    fun storeEventsForSession(
        events: List<o3_2>,
        sessionId: Long,
    ) {
        for (event in events) {
            uploadPipeline.f.j(l1_2(q1_2.WRITE, event))
        }
    }

    /**
     * Stores replay events in a background queue for asynchronous processing.
     * This method validates that session replay is in a valid state before
     * submitting events to the background processor.
     *
     * @param events A list of o3_2 events to be stored in the background queue
     */
    fun storeEventsForSessionInBackgroundQueue(events: List<o3_2>) {
        if (shouldRecord()) {
            backgroundProcessor.submit {
                storeEventsForSession(events, sessionId)
            }
        }
    }

    /**
     * Layout changes, pre-draw callbacks and failed captures all request snapshots here instead of
     * calling captureSnapshot directly.
     */
    private fun submitSnapshot() {
        debouncer.b.j(n0_2(this))
    }

    /**
     * Exceptions from queuing the FLUSH are tracked and logged so they do not escape the executor
     * task.
     */
    private fun uploadReplayEvents() {
        try {
            uploadPipeline.f.j(l1_2(q1_2.FLUSH, null))
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "uploadReplayEvents")
            norlaVoLogger.b(e, L0_2(e))
        }
    }

    private fun warmUpReflectionUtils() {
        i_2.d(this, a0_2.a(), null, Q0_2(this, null), 2, null)
    }

    // API
    fun getDeviceId(): String = deviceId

    fun getLogger(): a_2? = logger

    fun getSessionId(): Long = sessionId

    /**
     * Returns a Map of properties that can be added to an event.
     */
    fun getNorlaVoProperties(): Map<String, Any> {
        // Empty whenever shouldRecord is false, so events outside a recorded session carry no
        // replay id.
        return buildMap {
            if (shouldRecord()) {
                put(AMPLITUDE_SR_ID, norlaVoId)
                put(LIBRARY, VERSION)
            }
        }
    }

    fun logRRMobileViewNodeHierarchy(rootNode: i4_2) {
        fun traverseNode(
            node: i4_2,
            depth: Int = 0,
        ): String {
            // Depth 0 has no prefix, and depth d adds d-1 "|  " blocks and then "|-- ". Children
            // are called with depth + 3, so a child prints two blocks before its branch and a
            // grandchild prints five.
            val indentation = if (depth > 0) "|  ".repeat(depth - 1) + "|-- " else ""
            val output = StringBuilder()

            output.append("$indentation- ${node.F()} (id: ${node.x()}, ")
            output.append("width: ${node.G()}, height: ${node.q()})")

            val children =
                node.m().joinToString(
                    "\n",
                    transform = { child -> traverseNode(child, depth + 3) },
                )
            if (children.isNotEmpty()) {
                output.append("\n$children")
            }
            return output.toString()
        }

        val log = traverseNode(rootNode)
        norlaVoLogger.a(W2_2(log))
    }

    fun logViewHierarchy(rootView: View) {
        fun traverseViewHierarchy(
            view: View,
            depth: Int = 0,
        ): String {
            val indentation = "|  ".repeat(depth)
            val builder = StringBuilder()
            // visible is true only for VISIBLE, so INVISIBLE and GONE both print false. Each child
            // level adds one "|  " block.
            builder.append("$indentation- ${view::class.java.simpleName} (id: ${view.id}, visible: ${view.visibility == View.VISIBLE})")
            val children =
                if (view is ViewGroup) {
                    (0 until view.childCount).joinToString(
                        separator = "\n",
                        transform = { index -> traverseViewHierarchy(view.getChildAt(index), depth + 1) },
                    )
                } else {
                    ""
                }
            if (children.isNotEmpty()) {
                builder.append("\n$children")
            }

            return builder.toString()
        }

        val log = traverseViewHierarchy(rootView)
        norlaVoLogger.a(f3_2(log))
    }

    /**
     * The replay id is rebuilt so that getNorlaVoProperties reports the new device id.
     */
    fun setDeviceId(deviceId: String) {
        this.deviceId = deviceId
        this.norlaVoId = getNorlaVoId()
    }

    fun setLogger(logger: a_2?) {
        // Only this field changes; norlaVoLogger keeps the logger it was built with at
        // construction.
        this.logger = logger
    }

    fun setServerUrl(serverUrl: String) {
        // Takes effect at the next getServerUrl call, where a non-null value overrides the zone
        // choice.
        this.serverUrl = serverUrl
    }

    /**
     * Does nothing when the id is unchanged. Remote config is refetched and storage cleanup is
     * queued while the old id is still set; then the session and replay ids are updated and e4_2
     * is dispatched.
     */
    fun setSessionId(sessionId: Long) {
        if (sessionId != this.sessionId) {
            // This is the only place low-memory mode can end: while the mode is on, memory is
            // rechecked at each session change.
            if (lowMemoryMode) {
                checkMemory()
                if (!lowMemoryMode) {
                    norlaVoLogger.e(U3_2.a)
                }
            }
            configManager.fetchRemoteConfig(context, library, this::onConfigChangedHandler)
            storageCleanup()
            this.sessionId = sessionId
            this.norlaVoId = getNorlaVoId()

            norlaVoDispatchers.a(e4_2(this, null))
        }
    }

    /**
     * Checks run in a fixed order, and the first failing one logs its reason: not started, low
     * memory, capture disabled, opted out, invalid session, not sampled. Opt-out is logged only
     * when the session id is valid. A true result needs every check passed and sampler.a to accept
     * the current session id.
     */
    fun shouldRecord(): Boolean {
        if (!isStarted) {
            norlaVoLogger.a(j4_2(this))
            return false
        } else if (lowMemoryMode) {
            norlaVoLogger.a(v3.p_2(this))
            return false
        } else if (!captureEnabled) {
            norlaVoLogger.a(u_2(this))
        } else if (optOut) {
            if (isSessionIdValid()) {
                norlaVoLogger.a(z_2(this))
            }
            return false
        } else if (!isSessionIdValid()) {
            norlaVoLogger.d(E_2.a)
            return false
        } else {
            val shouldSample = sampler.a(sessionId)
            if (shouldSample) {
                return true
            } else {
                norlaVoLogger.a(I_2(this))
            }
        }
        return false
    }

    /**
     * Listeners are removed first so no new snapshot requests arrive. shutdownNow then stops the
     * background thread; the executor rejects later submissions, so capture, flush and config
     * cache swaps cannot run on this instance afterwards.
     */
    fun shutdown() {
        norlaVoLogger.a?.debug("shutdown")
        detachAllListeners()
        backgroundProcessor.shutdownNow()
        he.x_2.a_2.a(uploadPipeline.g, null, 1, null)
        he.x_2.a_2.a(uploadPipeline.f, null, 1, null)
        uploadPipeline.i = false
        viewCache.d()
        M_2.e(this, null, 1, null)
    }

    fun start() {
        i_2.d(this, a0_2.c().y2(), null, v3.L_2(this, null), 2, null)
    }

    /**
     * Stops session replay capture.
     */
    fun stop() {
        i_2.d(this, a0_2.c().y2(), null, Q_2(this, null), 2, null)
    }

    override val coroutineContext: Ac.g_2 by lazy {
        fe.T0_2.b(null, 1, null).K1(a0_2.c())
    }

    // Activity API
    override fun onActivityCreated(
        activity: Activity,
        p1: Bundle?,
    ) {
    }

    /**
     * The activity lifecycle callbacks do nothing; root views are tracked through
     * onRootViewsChangedListener instead.
     */
    override fun onActivityDestroyed(p0: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(
        p0: Activity,
        p1: Bundle,
    ) {}

    override fun onActivityStarted(p0: Activity) {}

    override fun onActivityStopped(p0: Activity) {}

    // Application API
    override fun onConfigurationChanged(newConfig: Configuration) {}

    /**
     * Low memory is acted on only through onTrimMemory.
     */
    override fun onLowMemory() {}

    // ComponentCallback2 API
    @Deprecated("Deprecated in Java")
    override fun onTrimMemory(level: Int) {
        // Only levels at or above TRIM_MEMORY_RUNNING_CRITICAL trigger a memory check, and only
        // while low-memory mode is off. A confirmed low state is logged and the view cache is
        // evicted on the background thread.
        if (!lowMemoryMode && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            checkMemory()
            if (lowMemoryMode) {
                norlaVoLogger.e(p3_2.a)
                backgroundProcessor.submit {
                    viewCache.c.evictAll()
                }
            }
        }
    }
}
