/*
 * Tests TaggedDelegate as a bridge from camera-list updates to a PresenceMonitor, and as an
 * adapter that hands values to a ValueConsumer. The init block builds the state every test starts
 * from. The camera manager has cameras 0, 1 and 2, but the factory, known entries and present ids
 * list only 0 and 1. The registry listener and observer log into calls, and the refresh callback
 * counts into refreshes. JUnit makes a new instance for each test, so this state starts over every
 * time. The assertions fix the order: registry first, then added listeners in order, then
 * observers with the added and removed entries.
 */
package app.camera.bridge

import android.hardware.camera2.CameraManager
import camera2.CameraFactoryHandle
import cameraimpl.CameraListListener
import cameraimpl.PresenceMonitor
import core.CameraEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import util.ValueConsumer

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    /**
     * Each listener and observer call is logged here in order, so whole sequences can be asserted.
     */
    private val calls = ArrayList<String>()
    /**
     * Counts calls of the refresh callback passed to the monitor.
     */
    private var refreshes = 0
    private val monitor: PresenceMonitor

    init {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        for (id in listOf("0", "1", "2")) {
            // Camera 2 exists in the manager but not yet in the factory, so an update to [0, 2]
            // can be applied.
            shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        }
        val factory = CameraFactoryHandle(manager)
        // Matches the known entries and present ids set below, so the monitor starts out
        // consistent.
        factory.update(listOf("0", "1"))
        monitor = PresenceMonitor(factory, { refreshes++ }, listener("registry"))
        monitor.knownCameras = entries("0", "1")
        monitor.presentIds.addAll(listOf("0", "1"))
        monitor.observers.add { added, removed -> calls.add("observers +$added -$removed") }
        // While active is false, onNext and onError never refresh, as the third test shows.
        monitor.active.set(true)
    }

    private fun entries(vararg ids: String) = ids.map { CameraEntry(listOf(it), null) }

    private fun listener(name: String, fails: Boolean = false) = CameraListListener { ids ->
        calls.add("$name $ids")
        // The listener fails only on a list holding "2", so the rollback call with [0, 1] goes
        // through.
        if (fails && ids.contains("2")) throw IllegalStateException(name)
    }

    @Test
    fun changeReachesFactoryListenersAndObservers() {
        monitor.listeners.add(listener("listener"))
        TaggedDelegate(monitor, 4).onNext(entries("0", "2"))
        assertEquals(listOf("0", "2"), monitor.cameraFactory!!.getAvailableCameraIds())
        assertEquals(entries("0", "2"), monitor.knownCameras)
        assertEquals(setOf("0", "2"), monitor.presentIds)
        // Going from known [0, 1] to [0, 2], the observers get entry 2 as added and entry 1 as
        // removed.
        assertEquals(listOf("registry [0, 2]", "listener [0, 2]", "observers +[${entries("2")[0]}] -[${entries("1")[0]}]"), calls)
    }

    @Test
    fun failingListenerRollsBackThoseUpdated() {
        monitor.listeners.addAll(listOf(listener("first"), listener("second", fails = true)))
        TaggedDelegate(monitor, 4).onNext(entries("0", "2"))
        // Registry and first take [0, 2], then second throws; first and then registry get the old
        // [0, 1] back, in reverse order, and the monitor's state is restored.
        assertEquals(listOf("registry [0, 2]", "first [0, 2]", "second [0, 2]", "first [0, 1]", "registry [0, 1]"), calls)
        assertEquals(entries("0", "1"), monitor.knownCameras)
        assertEquals(setOf("0", "1"), monitor.presentIds)
    }

    @Test
    fun factoryFailureAndErrorsTriggerARefreshWhileActive() {
        val delegate = TaggedDelegate(monitor, 4)
        // Camera 9 is not in the manager, so the factory keeps [0, 1], no listener is called and
        // one refresh is counted; the onError below counts the second.
        delegate.onNext(entries("0", "9"))
        delegate.onError(IllegalStateException("lost"))
        assertEquals(2, refreshes)
        assertEquals(listOf("0", "1"), monitor.cameraFactory!!.getAvailableCameraIds())
        monitor.active.set(false)
        delegate.onNext(entries("2"))
        delegate.onError(IllegalStateException("lost"))
        // After deactivation, neither the update nor the error adds a refresh.
        assertEquals(2, refreshes)
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun adapterHandsValuesOnAndOnlyLogsErrors() {
        val values = ArrayList<Any?>()
        val adapter = TaggedDelegate(ValueConsumer { values.add(it) }, 0)
        adapter.onNext("frame")
        adapter.onError(IllegalStateException("ignored"))
        // The error is not passed to the consumer and does not throw out of onError.
        assertEquals(listOf<Any?>("frame"), values)
    }
}
