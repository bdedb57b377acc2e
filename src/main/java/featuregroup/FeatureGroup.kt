package featuregroup

import cameraimpl.CameraInfoSource
import featuretype.FeatureType
import shared.RequestContext

/** A feature of type [type] set to [value], supported where the camera lists that value. */
data class GroupableFeature(val type: FeatureType, val value: Any?) {
    fun getFeatureType(): FeatureType = type

    /**
     * A feature type absent from the camera's map counts as unsupported.
     */
    fun isSupported(info: CameraInfoSource, request: RequestContext): Boolean =
        info.supported[type]?.contains(value) == true

    override fun toString(): String = "$type($value)"
}
