/*
 * Wraps one payload object and applies one of several unrelated behaviours to it, chosen by an
 * integer kind fixed at construction. The behaviours are: event-store cleanup and rescheduling,
 * component providers, image-reader forwarding, future completers, remote API calls, a gzip JSON
 * HTTP upload, camera presence updates with rollback, camera feature-group resolution, audio
 * settings and profile-install reporting. Each member casts payload to the type its branch needs,
 * so a payload whose type does not match the kind fails with a ClassCastException. The companion
 * holds stateless helpers for wrapping image frames, checking feature conflicts and counting
 * batches.
 */
package app.camera.bridge

import reader.ListenerRelay
import reader.SourceImageReader

import cameraimpl.CameraInfoSource
import cameraimpl.CameraListListener
import cameraimpl.ContextHolder
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderHandle
import cameraimpl.PresenceMonitor
import cameraimpl.TagSet

import futures.AsyncTransform
import futures.FutureChain
import futures.FutureUtil
import futures.ListFuture

import scheduling.WorkInitializer

import concurrent.CompleterResolver
import concurrent.ResultCompleter

import location.BaseProxy
import location.LocationClient
import location.LocationServiceProxy
import location.ParcelCodec
import location.StatusCallback

import support.CameraLog
import support.DebugLog
import support.FeatureGroupCheck

import gmsapi.ApiClientImpl
import gmsapi.ApiHost
import gmsapi.ApiOperation
import gmsapi.TaskResultCallback

import android.database.sqlite.SQLiteDatabase
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Parcel
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface

import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesImpl
import androidx.media.AudioAttributesImplApi21
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import transport.HttpRequest

import camera2.CameraFactoryHandle

import core.CameraEntry
import core.CameraUseCase
import core.ImageFrame
import core.PreviewUseCase
import core.SettableImageFrame
import core.StillCaptureUseCase

import featuregroup.GroupableFeature
import usecase.ResolvedFeatures
import usecase.UseCaseType
import featuretype.FeatureType
import resolution.ResolveResult
import resolution.Resolved
import resolution.Unsupported
import resolution.UseCaseConflict
import camerautil.CameraInfoUnavailableException
import camerautil.CaptureImageInfo
import camerautil.UseCaseChecks
import capture.TaggedCaptureResult
import eventstore.CursorMappers
import eventstore.SchemaManager
import eventstore.SqliteEventStore
import eventstore.StoreConfig
import runtime.TransportContext
import backends.BackendContextFactory
import cct.CctBackend
import cct.HttpResponse
import cctmodel.LogResponse
import encoding.EncodingException
import jsonencoding.JsonWriterContext
import locationsettings.SettingsRequest
import tasks.TaskSource
import listenable.PendingFuture
import util.Checks
import util.ValueConsumer
import audio.AudioStream
import clocks.TimeSource
import timers.UptimeSource
import inject.ContextProvider
import arch.Transform
import synchronization.GuardedWork
import dependency.InstanceProvider
import shared.InstallReporter
import shared.RequestContext

/**
 * Wraps a single [payload]; [kind] selects which behaviour each member applies to it.
 */
class TaggedDelegate : ImageReaderHandle , InstallReporter , InstanceProvider , CompleterResolver , AsyncTransform , GuardedWork , RemoteCall<Any?, Any?> {
    /**
     * Chooses the branch in every member that switches on kind; members that do not switch on it,
     * such as the image-reader and audio methods, cast payload directly.
     */
    @JvmField
    val kind: Int

    /**
     * The only state besides kind; every behaviour reads it and none of the shown members replaces
     * it after construction.
     */
    @JvmField
    var payload: Any? = null

    constructor(payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Leaves payload null, so only branches that never cast payload, or that cast to a nullable
     * type, can be used with an instance built this way.
     */
    constructor(kind: Int, flag: Boolean) : this(null, kind)

    /**
     * Keeps the operation as payload under kind 29, which reaches the non-location branch of
     * accept, where the operation is run against the client.
     */
    constructor(host: ApiHost, operation: ApiOperation) : this(operation, 29)

    /**
     * Lets initialPayload pick the starting payload. For example, kind 8 starts with an empty
     * SparseIntArray, and any kind not listed there starts with a new AudioAttributes.Builder,
     * which setUsage and build expect.
     */
    constructor(kind: Int) : this(initialPayload(kind), kind)

    /**
     * Kind 17 purges old events and returns the deleted row count. Every other kind expects a
     * WorkInitializer, reschedules each context that still has events and returns null.
     */
    override fun execute(): Any? {
        when (kind) {
            17 -> {
                val store = payload as SqliteEventStore
                // Events older than this cutoff are removed. For example, a clock at 1,000,000 ms
                // with a clean-up age of 600,000 ms gives 400,000, so only rows stamped below
                // 400,000 are deleted.
                val cutoff = store.wallClock.getTime() - store.storeConfig.eventCleanUpAge
                val database: SQLiteDatabase = store.getDb()
                // The transaction commits only when setTransactionSuccessful is reached. If delete
                // throws, endTransaction in the finally block rolls back and the exception
                // propagates to the caller.
                database.beginTransaction()
                return try {
                    val count = database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
                    database.setTransactionSuccessful()
                    count
                } finally {
                    database.endTransaction()
                }
            }

            else -> {
                val initializer = payload as WorkInitializer
                val database: SQLiteDatabase = initializer.store.getDb()
                database.beginTransaction()
                val contexts = try {
                    // The join keeps only contexts referenced by at least one event, and distinct
                    // collapses contexts with many events into one row each. Contexts with no
                    // events are never rescheduled.
                    val result = SqliteEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        CursorMappers.TRANSPORT_CONTEXTS
                    ) as List<*>
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                // Scheduling starts only after endTransaction, so no scheduler call runs while the
                // transaction is open. An empty events table yields an empty list and no calls.
                for (context in contexts) {
                    initializer.scheduler.schedule(context as TransportContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Builds a new object on every call and caches nothing. Kind 10 gives a backend context
     * factory, kind 20 gives an event store, and every other kind gives a schema manager.
     */
    override fun get(): Any {
        when (kind) {
            10 -> {
                val context = (payload as ContextHolder).context
                val wallClock = TimeSource(12)
                val uptimeClock = UptimeSource(12)
                return BackendContextFactory(context, wallClock, uptimeClock)
            }

            20 -> {
                val wallClock = TimeSource(12)
                val uptimeClock = UptimeSource(12)
                // The payload must be another TaggedDelegate whose own get falls through to the
                // schema-manager branch, so that delegate needs a kind other than 10 or 20 and a
                // ContextProvider payload.
                val schemaManager = (payload as TaggedDelegate).get() as SchemaManager
                val config = StoreConfig.DEFAULT
                return SqliteEventStore(wallClock, uptimeClock, config, schemaManager)
            }

            else -> {
                val context = (payload as ContextProvider).get()
                // The database name and the value 4 are passed through unchanged; each call builds
                // a new manager over the same name.
                return SchemaManager(context, "com.google.android.datatransport.events", 4)
            }
        }
    }

    /**
     * The frame is wrapped by wrapImageProxy, so a null from the reader stays null instead of
     * being wrapped.
     */
    override fun acquireNextImage(): ImageFrame? {
        return wrapImageProxy((payload as SourceImageReader).acquireNextImage())
    }

    override fun getImageFormat(): Int {
        return (payload as SourceImageReader).getImageFormat()
    }

    override fun stop() {
        (payload as SourceImageReader).stop()
    }

    /**
     * The caller's listener is not handed to the reader directly. It is relayed through
     * ListenerRelay together with this delegate, so the relay sees the wrapper rather than the
     * underlying reader.
     */
    override fun setOnImageAvailableListener(
        listener: ImageAvailableListener,
        executor: Executor
    ) {
        (payload as SourceImageReader).setOnImageAvailableListener(ListenerRelay(this, listener, 0), executor)
    }

    override fun close() {
        (payload as SourceImageReader).close()
    }

    /**
     * Same wrapping as acquireNextImage, so callers always get SettableImageFrame instances or
     * null.
     */
    override fun acquireLatestImage(): ImageFrame? {
        return wrapImageProxy((payload as SourceImageReader).acquireLatestImage())
    }

    /**
     * Stores the completer on the payload and returns a label for it. Kind 11 expects a
     * FutureChain and every other kind expects a ListFuture.
     */
    override fun setResult(completer: ResultCompleter): Any {
        when (kind) {
            11 -> {
                val chain = payload as FutureChain
                // The state check requires that no completer is stored yet, so each chain or list
                // future accepts only one completer.
                Checks.checkState(
                    "The result can only set once!",
                    chain.completer == null
                )
                chain.completer = completer
                // The returned string is only a description built from the chain's own toString;
                // it carries no result value.
                return "FutureChain[$chain]"
            }

            else -> {
                val listFuture = payload as ListFuture
                Checks.checkState(
                    "The result can only set once!",
                    listFuture.completer == null
                )
                listFuture.completer = completer
                return "ListFuture[$listFuture]"
            }
        }
    }

    override fun getMaxImages(): Int {
        return (payload as SourceImageReader).getMaxImages()
    }

    override fun getWidth(): Int {
        return (payload as SourceImageReader).getWidth()
    }

    override fun getHeight(): Int {
        return (payload as SourceImageReader).getHeight()
    }

    override fun getSurface(): Surface? {
        return (payload as SourceImageReader).getSurface()
    }

    /**
     * Kind 25 sends a location-settings request over a binder proxy. Every other kind runs the
     * payload ApiOperation with a callback that reports to the task source.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        when (kind) {
            25 -> {
                val source = taskSource as TaskSource
                val locationClient = client as LocationClient
                val request = payload as SettingsRequest?
                Preconditions.checkArgument(request != null, "locationSettingsRequest can't be null")
                val service = locationClient.getService()
                val callback = StatusCallback(0, source)
                val proxy: BaseProxy = service as LocationServiceProxy
                // The request, the callback binder and a null string are written in this order,
                // and the receiving side reads the fields in the same order, so reordering these
                // writes would corrupt the call.
                val parcel: Parcel = proxy.obtainData()
                ParcelCodec.writeTyped(parcel, request)
                parcel.writeStrongBinder(callback)
                parcel.writeString(null)
                // The parcel goes to the proxy with transaction code 63, and the result comes back
                // asynchronously through the StatusCallback bound to the task source.
                proxy.transact(63, parcel)
                return
            }

            else -> {
                val apiClient = client as ApiClientImpl
                val source = taskSource as TaskSource
                // The callback reports results back into the same task source the caller supplied.
                val resultCallback = TaskResultCallback(source)
                (payload as ApiOperation).run(apiClient, resultCallback)
                return
            }
        }
    }

    /**
     * Runs the transform synchronously on the calling thread and wraps its value in an
     * already-completed future. An exception from the transform is thrown directly and never
     * reaches the future.
     */
    override fun apply(input: Any?): PendingFuture? {
        return FutureUtil.immediate((payload as Transform).apply(input))
    }

    /**
     * POSTs a gzip-compressed JSON body and turns the reply into an HttpResponse. A 200 carries
     * the server's next-request delay, a redirect carries the Location URL, and any other status
     * carries only the code. Failures while writing the body become 500 or 400 responses; failures
     * after that propagate as IOException.
     */
    @Throws(IOException::class)
    fun send(request: HttpRequest): HttpResponse {
        val backend = payload as CctBackend
        val url = request.url
        DebugLog.debug("CctTransportBackend", "Making request to: %s", url)
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the status check
        // below and is returned to the caller.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is added only when the request carries a key; without one the request is
        // sent without that header.
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Only failures while sending the body are turned into responses; the rest propagate.
        try {
            // Closing the gzip stream writes the gzip trailer and closes the connection's output
            // stream, so the full body is sent before responseCode is read below.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoderRef = backend.dataEncoder
                    val body = request.body
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoderRef.encoder
                    val context = JsonWriterContext(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    context.add(body)
                    context.finish()
                    // The BufferedWriter itself is never closed, so without this flush any JSON
                    // still buffered in it would be lost when the gzip stream closes.
                    context.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException and are
            // caught first, so connection failures map to 500 while other I/O failures during the
            // write map to 400.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        }
        // Reading the status code can itself throw IOException, and that exception is not
        // converted; it propagates out of send.
        val responseCode = connection.responseCode
        Log.i("TransportRuntime." + "CctTransportBackend", "Status Code: $responseCode")
        Log.i(
            "TransportRuntime." + "CctTransportBackend",
            "Content-Type: " + connection.getHeaderField("Content-Type")
        )
        Log.i(
            "TransportRuntime." + "CctTransportBackend",
            "Content-Encoding: " + connection.getHeaderField("Content-Encoding")
        )
        // Only the three listed redirect codes take the Location path. For example, a 404 returns
        // HttpResponse(404, null, 0) without reading the body.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return HttpResponse(responseCode, null, 0L)
            }
            val inputStream = connection.inputStream
            return inputStream.use {
                // The reply is decompressed only when the server labels it gzip; otherwise the raw
                // stream is parsed.
                val stream: InputStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // Only nextRequestMillis is taken from the parsed reply, and that delay is the
                    // third field of the returned response.
                    val nextRequestMillis = LogResponse.fromJson(BufferedReader(InputStreamReader(stream))).nextRequestMillis
                    HttpResponse(responseCode, null, nextRequestMillis)
                }
            }
        }
        // The Location header becomes the response URL so the caller can retry against it.
        val headerField = connection.getHeaderField("Location")
        return HttpResponse(responseCode, URL(headerField), 0L)
    }

    /**
     * Kind 4 reacts to errors only while the presence monitor is active, logging and asking for a
     * refresh when a refresher is set. Every other kind only logs the error.
     */
    fun onError(t: Throwable) {
        when (kind) {
            4 -> {
                val presence = payload as PresenceMonitor
                if (presence.active.get()) {
                    CameraLog.error(
                        "CameraPresencePrvdr",
                        "Error from source camera presence observable. Triggering refresh.",
                        t
                    )
                    val refresher = presence.refresher
                    if (refresher != null) {
                        refresher.trigger()
                    }
                }
                return
            }

            else -> {
                CameraLog.error("ObserverToConsumerAdapter", "Unexpected error in Observable", t)
                return
            }
        }
    }

    /**
     * Kind 4 applies a new camera list to the presence monitor. Every other kind passes the value
     * to the payload ValueConsumer.
     */
    fun onNext(value: Any?) {
        when (kind) {
            4 -> {
                val entries = value as List<CameraEntry>?
                val presence = payload as PresenceMonitor
                // While the monitor is inactive, or no camera factory is set, the update is
                // ignored entirely.
                if (presence.active.get()) {
                    val cameraFactory: CameraFactoryHandle? = presence.cameraFactory
                    if (cameraFactory != null) {
                        // A null list is treated as an empty one, so the factory is told that no
                        // cameras exist.
                        val ids = entries?.map { it.getId() } ?: emptyList()
                        try {
                            // A factory failure stops the update before any listener has been told
                            // anything, so no rollback is needed; only a refresh is requested.
                            cameraFactory.update(ids)
                        } catch (e: Exception) {
                            CameraLog.error(
                                "CameraPresencePrvdr",
                                "CameraFactory failed to update. Triggering refresh.",
                                e
                            )
                            val refresher = presence.refresher
                            if (refresher != null) {
                                refresher.trigger()
                            }
                            return
                        }
                        // The current list is rebuilt from what the factory reports, not from the
                        // incoming entries, with each id wrapped in its own CameraEntry.
                        val current = cameraFactory.getAvailableCameraIds().map { id ->
                            CameraEntry(arrayListOf(id), null)
                        }
                        val previous = presence.knownCameras.toList()
                        // The list comparison is order-sensitive. If the same cameras arrive in a
                        // new order, added and removed are empty, yet listeners are still called
                        // with the reordered ids.
                        if (current != previous) {
                            val previousSet = previous.toSet()
                            val currentSet = current.toSet()
                            // Set differences rely on CameraEntry equality. For example, previous
                            // A,B and current B,C give added = C and removed = A.
                            val added = currentSet - previousSet
                            val removed = previousSet - currentSet
                            // Listeners already updated, so they can be rolled back on failure.
                            val applied = ArrayList<CameraListListener>()
                            val currentIds = current.map { it.getId() }
                            try {
                                // Removed cameras are dropped before any listener hears of the
                                // change. Added cameras are registered only after every listener
                                // has succeeded.
                                for (entry in removed) {
                                    presence.removeCamera(entry.getId())
                                }
                                val registry = presence.registry
                                if (registry != null) {
                                    CameraLog.debug("CameraPresencePrvdr", "Updating CameraRepository...")
                                    // The registry is updated before the other listeners, and each
                                    // listener that succeeds is recorded so a later failure can
                                    // undo it.
                                    registry.onCamerasChanged(currentIds)
                                    applied.add(registry)
                                    CameraLog.debug("CameraPresencePrvdr", "CameraRepository updated successfully.")
                                }
                                if (!presence.listeners.isEmpty()) {
                                    CameraLog.debug(
                                        "CameraPresencePrvdr",
                                        "Updating " + presence.listeners.size + " dependent listeners..."
                                    )
                                    for (listener in presence.listeners) {
                                        listener.onCamerasChanged(currentIds)
                                        applied.add(listener)
                                    }
                                }
                                // knownCameras is replaced only after the registry and all
                                // listeners have accepted the new list.
                                presence.knownCameras = current
                                for (entry in added) {
                                    presence.addCamera(entry.getId())
                                }
                                // Observers are notified last, with the same added and removed
                                // sets used above.
                                presence.notifyChanged(added, removed)
                            } catch (e: Exception) {
                                CameraLog.error(
                                    "CameraPresencePrvdr",
                                    "A core module failed to update. Rolling back changes.",
                                    e
                                )
                                val previousIds = previous.map { it.getId() }
                                // Rollback runs in reverse order of application and gives each
                                // listener the previous ids. A listener that fails during rollback
                                // is logged and skipped so the remaining listeners are still
                                // restored.
                                for (listener in applied.asReversed()) {
                                    try {
                                        listener.onCamerasChanged(previousIds)
                                    } catch (e1: Exception) {
                                        CameraLog.error("CameraPresencePrvdr", "Failed to rollback listener: $listener", e1)
                                    }
                                }
                                // The camera changes are also undone: removed cameras are re-added
                                // and added cameras are removed again.
                                for (entry in removed) {
                                    presence.addCamera(entry.getId())
                                }
                                for (entry in added) {
                                    presence.removeCamera(entry.getId())
                                }
                                return
                            }
                        }
                    }
                }
                return
            }

            else -> {
                (payload as ValueConsumer).accept(value)
                return
            }
        }
    }

    /**
     * Searches subsets of needToResolve depth-first, always trying to include a feature before
     * excluding it. For two features A and B, the subsets are tried in the order {A,B}, {A}, {B},
     * {} and the first Resolved result is returned, so earlier features win. In the worst case,
     * 2^n subsets are checked.
     */
    fun resolveFeatureGroup(
        request: RequestContext,
        needToResolve: ArrayList<GroupableFeature>,
        i: Int,
        resolved: List<GroupableFeature>
    ): ResolveResult {
        // Base case: every optional feature has been either kept or skipped, so the chosen set is
        // checked against the camera.
        if (i >= needToResolve.size) {
            val features = request.requiredFeatures
            // Required and chosen features are joined as a set, so a feature that is both required
            // and chosen is checked only once.
            val checkFeatures: Set<GroupableFeature> = features + resolved
            CameraLog.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + checkFeatures + ", useCases = " + request.useCases
            )
            val cameraConfig = payload as CameraInfoSource
            val featureSettings = ResolvedFeatures(checkFeatures)
            val iterator: Iterator<GroupableFeature> = checkFeatures.iterator()
            while (true) {
                if (!iterator.hasNext()) {
                    // Only IllegalArgumentException and CameraInfoUnavailableException are turned
                    // into Unsupported; any other exception from the group check propagates.
                    val failure: Throwable? = try {
                        FeatureGroupCheck.verify(cameraConfig, request, featureSettings)
                        null
                    } catch (e: IllegalArgumentException) {
                        e
                    } catch (e: CameraInfoUnavailableException) {
                        e
                    }
                    if (failure == null) {
                        break
                    }
                    CameraLog.warn(
                        "CameraInfoInternal",
                        "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                        failure
                    )
                    return Unsupported.INSTANCE
                }
                val feature: GroupableFeature = iterator.next()
                // A single unsupported feature rejects the whole set before the combined group
                // check runs.
                if (!feature.isSupported(cameraConfig, request)) {
                    CameraLog.debug("CameraInfoInternal", feature.toString() + " is not supported.")
                    return Unsupported.INSTANCE
                }
            }
            return Resolved(
                ResolvedFeatures(checkFeatures)
            )
        }
        val feature: GroupableFeature = needToResolve[i]
        // The plus operator builds a new list, so the include branch never changes the list that
        // the exclude branch reuses.
        val withFeature: List<GroupableFeature> = resolved + feature
        val result: ResolveResult =
            resolveFeatureGroup(request, needToResolve, i + 1, withFeature)
        if (result is Resolved) {
            return result
        }
        // Reached only when including the feature failed. The same position is retried without it,
        // and this result is returned whatever it is.
        return resolveFeatureGroup(request, needToResolve, i + 1, resolved)
    }

    /**
     * Returns this so calls can be chained on the builder before build.
     */
    fun setUsage(requested: Int): TaggedDelegate {
        // USAGE_ASSISTANT is passed on as USAGE_ASSISTANCE_NAVIGATION_GUIDANCE. Every other value is
        // passed on unchanged.
        val usage: Int = if (requested == AudioAttributes.USAGE_ASSISTANT) AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE else requested
        (payload as AudioAttributes.Builder).setUsage(usage)
        return this
    }

    /**
     * Same as setUsage, including the assistant mapping.
     */
    fun applyUsage(requested: Int): TaggedDelegate {
        return setUsage(requested)
    }

    /**
     * Needs an AudioManager payload; the stream type is taken from audioStream for both the lookup
     * and the update.
     */
    fun setStreamVolume(fraction: Double, showUi: Boolean, audioStream: AudioStream) {
        val manager = payload as AudioManager
        val streamMaxVolume = manager.getStreamMaxVolume(audioStream.getStreamType())
        // The volume is the stream maximum times the fraction, truncated toward zero. For example,
        // a max of 15 and a fraction of 0.5 give 7. The flags are FLAG_SHOW_UI to show the system
        // UI and 0 otherwise.
        manager.setStreamVolume(audioStream.getStreamType(), (streamMaxVolume * fraction).toInt(), if (showUi) AudioManager.FLAG_SHOW_UI else 0)
    }

    /**
     * The builder can still be changed after this call; each call wraps a newly built attributes
     * object.
     */
    fun build(): AudioAttributesImpl {
        return AudioAttributesImplApi21((payload as AudioAttributes.Builder).build())
    }

    override fun logCompressedProfile() {
        Log.d(
            "ProfileInstaller",
            "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
        )
    }

    /**
     * Turns the result code into a log line and then stores the code on the receiver, whatever the
     * code is.
     */
    override fun reportInstallResult(
        resultCode: Int,
        data: Any?
    ) {
        // A code not listed here produces an empty message, which is still logged at debug level.
        val resultDesc: String = when (resultCode) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            else -> {
                ""
            }
        }
        // Only a missing baseline profile, an I/O exception and a parse exception are logged as
        // errors with data as the throwable. All other codes are logged at debug level.
        if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ||
            resultCode == ProfileInstaller.RESULT_IO_EXCEPTION ||
            resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            // For these three codes, data must be a Throwable or null, or the cast fails before
            // the result code is stored.
            Log.e(
                "ProfileInstaller",
                resultDesc,
                data as Throwable?
            )
        } else {
            Log.d("ProfileInstaller", resultDesc)
        }
        (payload as ProfileInstallReceiver).setResultCode(resultCode)
    }

    companion object {
        /**
         * Re-wraps a frame with its own width and height and a capture info holding an empty tag
         * set and the frame's timestamp. A null frame returns null.
         */
        @JvmStatic
        fun wrapImageProxy(image: ImageFrame?): SettableImageFrame? {
            if (image != null) {
                return SettableImageFrame(
                    image,
                    Size(image.getWidth(), image.getHeight()),
                    CaptureImageInfo(
                        TaggedCaptureResult(
                            null,
                            TagSet.EMPTY,
                            image.getImageInfo().getTimestamp()
                        )
                    )
                )
            }
            return null
        }

        /**
         * Kind 19 deliberately yields a null payload, while any kind other than 8, 5 or 19 gets an
         * audio attributes builder.
         */
        private fun initialPayload(kind: Int): Any? {
            when (kind) {
                8 -> return SparseIntArray()
                5 -> return MutableLiveData<Any?>()
                19 -> return null
            }
            return AudioAttributes.Builder()
        }

        /**
         * Returns null when the use cases support the feature, or a conflict naming the use case
         * the feature needs.
         */
        @JvmStatic
        fun checkFeatureConflict(
            feature: GroupableFeature,
            useCases: List<CameraUseCase>
        ): UseCaseConflict? {
            val hasStillCapture = useCases.any { it is StillCaptureUseCase }
            // Preview and video capture both satisfy the same three feature types, so either one
            // is enough.
            val hasPreviewOrVideo =
                useCases.any { it is PreviewUseCase || UseCaseChecks.isVideoCapture(it) }

            // Used as an expression, this when must cover every FeatureType; image format needs
            // still capture, and the other three need preview or video.
            val reason: String? = when (feature.getFeatureType()) {
                FeatureType.IMAGE_FORMAT ->
                    if (hasStillCapture) null
                    else "${UseCaseType.IMAGE_CAPTURE}"

                FeatureType.DYNAMIC_RANGE,
                FeatureType.FPS_RANGE,
                FeatureType.VIDEO_STABILIZATION ->
                    if (hasPreviewOrVideo) null
                    else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE}"
            }
            // For example, an image-format feature with only a preview use case gives a conflict
            // whose reason names IMAGE_CAPTURE.
            return reason?.let { UseCaseConflict(it, feature) }
        }

        /** Counts the batches needed for [itemCount] items of at most [batchSize] each. */
        @JvmStatic
        fun countBatches(itemCount: Int, batchSize: Int): Int {
            // Counts items into the current batch and closes the batch each time it reaches
            // batchSize. For 5 items in batches of 2, two batches close and one item is left over,
            // so the result is 3. An itemCount of 0 or less skips the loop and returns 0.
            var count = 0
            var batchCount = 0
            var i = 0
            while (i < itemCount) {
                count++
                if (count == batchSize) {
                    batchCount++
                    count = 0
                } else if (count > batchSize) {
                    batchCount++
                    count = 1
                }

                i++
            }
            // A partly filled last batch counts as one more batch; when the items divide evenly,
            // count is 0 here and nothing is added.
            return if (count > 0) batchCount + 1 else batchCount
        }
    }
}
