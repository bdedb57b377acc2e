package locationsettings

import android.os.Parcel
import android.os.Parcelable

/** Asks whether the device's location settings meet a request; [needBle] asks for Bluetooth scanning too. */
class SettingsRequest(@JvmField val needBle: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A boolean goes as an int, 1 or 0; reading takes any non-zero as true.
        dest.writeInt(if (needBle) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SettingsRequest> {
            override fun createFromParcel(source: Parcel): SettingsRequest = SettingsRequest(source.readInt() != 0)

            override fun newArray(size: Int): Array<SettingsRequest?> = arrayOfNulls(size)
        }
    }
}
