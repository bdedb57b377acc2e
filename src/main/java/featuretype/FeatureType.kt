/*
 * The kinds of camera feature that a GroupableFeature can set a value for.
 */
package featuretype

enum class FeatureType { IMAGE_FORMAT, DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION }
