// Stand-in for ARCore's Anchor (com.google.ar.core): a fixed pose in the session's world.
package com.google.ar.core

class Anchor internal constructor(val pose: Pose) {
    // Nothing tracks an anchor here, so there is nothing to release.
    fun detach() = Unit

    /**
     * ARCore's TerrainAnchorState also has NONE, TASK_IN_PROGRESS, ERROR_NOT_AUTHORIZED and
     * ERROR_UNSUPPORTED_LOCATION.
     */
    enum class TerrainAnchorState { SUCCESS, ERROR_INTERNAL }
}
