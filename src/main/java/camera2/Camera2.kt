package camera2

import android.hardware.camera2.CameraManager

/** The ids of the cameras that [manager] knows; an id it doesn't know fails the update. */
class CameraFactoryHandle(private val manager: CameraManager) {
    private var ids: List<String> = emptyList()

    fun update(ids: List<String>) {
        // An id the manager doesn't know throws here, before the list is replaced.
        for (id in ids) {
            manager.getCameraCharacteristics(id)
        }
        this.ids = ids.toList()
    }

    fun getAvailableCameraIds(): List<String> = ids
}
