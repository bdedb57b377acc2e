package gmsapi

import tasks.TaskSource

/** The host that API operations are sent through. */
class ApiHost

/** The client that an operation runs on. */
class ApiClientImpl

/** The caller's: runs on [client] and reports through [callback]. */
fun interface ApiOperation {
    fun run(client: ApiClientImpl, callback: TaskResultCallback)
}

/** Passes an operation's result or failure on to [source]. */
class TaskResultCallback(private val source: TaskSource) {
    /**
     * Only the first outcome counts; a later result or failure is ignored.
     */
    fun onResult(result: Any?) {
        source.setResult(result)
    }

    fun onFailure(e: Exception) {
        source.setException(e)
    }
}
