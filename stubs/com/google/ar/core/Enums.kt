// Stand-in for ARCore's small enums (com.google.ar.core): tracking, VPS and 2D coordinate spaces.
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }

/**
 * ARCore also has INSUFFICIENT_LIGHT, EXCESSIVE_MOTION and INSUFFICIENT_FEATURES.
 */
enum class TrackingFailureReason { NONE, BAD_STATE, CAMERA_UNAVAILABLE }

enum class VpsAvailability { UNKNOWN, AVAILABLE, UNAVAILABLE, ERROR_INTERNAL }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }
