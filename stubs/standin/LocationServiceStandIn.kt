// Stand-in for the location service of the phone's services app: an in-process Binder that
// answers the settings check (transaction 63). It reads the request, the callback binder and the
// string, in that order, and calls the callback back with a status: a request that needs BLE is
// not satisfied here, any other succeeds.
package standin

import android.os.Binder
import android.os.Parcel
import location.LocationServiceProxy
import location.StatusCallback
import locationsettings.SettingsRequest

class LocationServiceStandIn : Binder() {
    /** The requests received, in order. */
    val requests = ArrayList<SettingsRequest?>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 63) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
        val request = if (data.readInt() != 0) SettingsRequest.CREATOR.createFromParcel(data) else null
        val callback = data.readStrongBinder()
        data.readString()
        requests.add(request)
        val answer = Parcel.obtain()
        try {
            answer.writeInterfaceToken(StatusCallback.DESCRIPTOR)
            answer.writeInt(if (request == null || request.needBle) SETTINGS_CHANGE_UNAVAILABLE else StatusCallback.SUCCESS)
            callback.transact(StatusCallback.TRANSACTION, answer, null, FLAG_ONEWAY)
        } finally {
            answer.recycle()
        }
        reply?.writeNoException()
        return true
    }

    companion object {
        const val SETTINGS_CHANGE_UNAVAILABLE = 8502
    }
}
