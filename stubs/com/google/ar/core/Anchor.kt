// Stand-in for ARCore's Anchor (com.google.ar.core): a fixed pose that tracks while its session runs.
package com.google.ar.core

class Anchor internal constructor(val pose: Pose, private val session: Session) {
    @Volatile private var detached = false

    val trackingState: TrackingState
        get() = if (detached) TrackingState.STOPPED else session.cameraState

    fun detach() {
        detached = true
    }

    enum class TerrainAnchorState { SUCCESS, ERROR_INTERNAL, ERROR_NOT_AUTHORIZED }
}
