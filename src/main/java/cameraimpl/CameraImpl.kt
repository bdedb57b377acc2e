package cameraimpl

import android.content.Context
import android.view.Surface
import camera2.CameraFactoryHandle
import core.CameraEntry
import core.ImageFrame
import featuretype.FeatureType
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface ImageReaderHandle {
    fun acquireNextImage(): ImageFrame?
    fun acquireLatestImage(): ImageFrame?
    fun getImageFormat(): Int
    fun getMaxImages(): Int
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface?
    fun close()
    fun stop()
    fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor)
}

/** The caller's: told when an image is waiting in [handle]. */
fun interface ImageAvailableListener {
    fun onImageAvailable(handle: ImageReaderHandle)
}

/** The caller's: told the new list of camera ids. */
fun interface CameraListListener {
    fun onCamerasChanged(ids: List<String>)
}

/** The caller's: asked to fetch the camera list again. */
fun interface Refresher {
    fun trigger()
}

/** The caller's: told which cameras came and went. */
fun interface PresenceObserver {
    fun onPresenceChanged(added: Set<CameraEntry>, removed: Set<CameraEntry>)
}

class ContextHolder(@JvmField val context: Context)

class TagSet {
    companion object {
        /**
         * One shared instance; a TagSet carries no state of its own.
         */
        @JvmField
        val EMPTY = TagSet()
    }
}

/** The camera's supported values of each feature type, as its caller knows them. */
class CameraInfoSource(@JvmField val supported: Map<FeatureType, Set<Any?>>)

/** The cameras known to be present, and who hears of a change. Off until the caller sets [active]. */
class PresenceMonitor(
    @JvmField val cameraFactory: CameraFactoryHandle?,
    @JvmField val refresher: Refresher?,
    @JvmField val registry: CameraListListener?
) {
    @JvmField
    val active = AtomicBoolean(false)

    @JvmField
    var knownCameras: List<CameraEntry> = emptyList()

    @JvmField
    val listeners = ArrayList<CameraListListener>()

    @JvmField
    val observers = ArrayList<PresenceObserver>()

    /**
     * Keeps insertion order, and a repeated id is stored only once.
     */
    @JvmField
    val presentIds = LinkedHashSet<String>()

    fun addCamera(id: String) {
        presentIds.add(id)
    }

    /**
     * An id that isn't present is ignored.
     */
    fun removeCamera(id: String) {
        presentIds.remove(id)
    }

    fun notifyChanged(added: Set<CameraEntry>, removed: Set<CameraEntry>) {
        // Observers hear in the order they were added; if one throws, later ones aren't told and
        // the exception reaches the caller.
        for (observer in observers) {
            observer.onPresenceChanged(added, removed)
        }
    }
}
