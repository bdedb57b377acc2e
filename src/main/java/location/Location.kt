package location

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import tasks.TaskSource

/** Reaches the location service behind [binder]. */
class LocationClient(private val binder: IBinder) {
    /**
     * Each call makes a new proxy over the same binder.
     */
    fun getService(): LocationService = LocationServiceProxy(binder)
}

interface LocationService

/** Sends transactions to [remote] under [descriptor]. */
open class BaseProxy(private val remote: IBinder, private val descriptor: String) {
    fun obtainData(): Parcel {
        val data = Parcel.obtain()
        // The receiver checks this token with enforceInterface before reading anything else.
        data.writeInterfaceToken(descriptor)
        return data
    }

    /** Sends [data] as transaction [code], rethrows an exception that the reply carries, and recycles both. */
    fun transact(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            // Flags 0 makes the call synchronous: it waits for the reply.
            remote.transact(code, data, reply, 0)
            // Rethrows an exception that the remote side wrote into the reply.
            reply.readException()
        } finally {
            // [data] is recycled here too, so callers must not touch it after transact.
            data.recycle()
            reply.recycle()
        }
    }
}

class LocationServiceProxy(remote: IBinder) : BaseProxy(remote, DESCRIPTOR), LocationService {
    companion object {
        const val DESCRIPTOR = "location.LocationService"
    }
}

object ParcelCodec {
    /** Writes 0 for null, else 1 and then the parcelable itself. */
    @JvmStatic
    fun writeTyped(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            // The reader reads this int first; 0 means no object follows.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

/** Completes [source] when the service answers [SUCCESS], fails it on any other status. */
class StatusCallback(@JvmField val kind: Int, private val source: TaskSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != TRANSACTION) {
            // Other codes, such as interface queries, get Binder's default handling.
            return super.onTransact(code, data, reply, flags)
        }
        // Throws SecurityException when the caller wrote another interface token.
        data.enforceInterface(DESCRIPTOR)
        val status = data.readInt()
        if (status == SUCCESS) {
            source.setResult(status)
        } else {
            source.setException(IllegalStateException("Location settings not satisfied, status $status"))
        }
        // Null for one-way calls; otherwise only the no-exception marker is written.
        reply?.writeNoException()
        // Handled either way, whether the status was success or not.
        return true
    }

    companion object {
        const val DESCRIPTOR = "location.StatusCallback"
        const val TRANSACTION = 1
        const val SUCCESS = 0
    }
}
