/*
 * Tests TaggedDelegate in the role of a remote call whose accept takes a client and a TaskSource.
 * Built from a SettingsRequest, it sends the request through LocationClient to an in-process
 * Binder. That Binder answers through a callback, and its status completes or fails the task.
 * Built from an ApiHost and an ApiOperation, it runs the operation, and the callback's result or
 * failure goes to the task.
 */
package app.camera.bridge

import gmsapi.ApiClientImpl
import gmsapi.ApiHost
import gmsapi.ApiOperation
import location.LocationClient
import locationsettings.SettingsRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LocationServiceStandIn
import tasks.TaskSource
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class RemoteCallTest {
    @Test
    fun settingsCheckCompletesOrFailsTheTask() {
        val service = LocationServiceStandIn()
        val client = LocationClient(service)
        val satisfied = TaskSource()
        TaggedDelegate(SettingsRequest(false), 25).accept(client, satisfied)
        // A request without needBle gets the success status, and the task completes with 0.
        assertEquals(0, satisfied.task.get())
        val refused = TaskSource()
        // needBle makes the service answer with a status other than success, so the task fails.
        TaggedDelegate(SettingsRequest(true), 25).accept(client, refused)
        assertTrue(refused.task.isCompletedExceptionally)
        val e = assertThrows(IllegalArgumentException::class.java) { TaggedDelegate(null, 25).accept(client, TaskSource()) }
        assertEquals("locationSettingsRequest can't be null", e.message)
        // The null request never reached the service: only the two real requests were recorded.
        assertEquals(listOf(false, true), service.requests.map { it!!.needBle })
    }

    @Test
    fun apiOperationReportsThroughTheTask() {
        val client = ApiClientImpl()
        val succeeding = TaskSource()
        // The operation passes the client straight to onResult, so the task's value is the client
        // itself.
        TaggedDelegate(ApiHost(), ApiOperation { c, callback -> callback.onResult(c) }).accept(client, succeeding)
        assertEquals(client, succeeding.task.get())
        val failing = TaskSource()
        TaggedDelegate(ApiHost(), ApiOperation { _, callback -> callback.onFailure(IllegalStateException("down")) }).accept(client, failing)
        val e = assertThrows(ExecutionException::class.java) { failing.task.get() }
        // A failure reported to the callback surfaces from get() as an ExecutionException wrapping
        // the original exception.
        assertEquals("down", e.cause!!.message)
    }
}
