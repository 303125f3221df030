// Stand-in for ARCore's Config (com.google.ar.core): the session modes, with ARCore's defaults.
package com.google.ar.core

class Config {
    var geospatialMode = GeospatialMode.DISABLED
    var focusMode = FocusMode.FIXED
    var depthMode = DepthMode.DISABLED
    var planeFindingMode = PlaneFindingMode.HORIZONTAL

    internal fun copy() = Config().also {
        it.geospatialMode = geospatialMode
        it.focusMode = focusMode
        it.depthMode = depthMode
        it.planeFindingMode = planeFindingMode
    }

    enum class GeospatialMode { DISABLED, ENABLED }

    enum class FocusMode { FIXED, AUTO }

    enum class DepthMode { DISABLED, AUTOMATIC }

    /**
     * ARCore's PlaneFindingMode also has VERTICAL and HORIZONTAL_AND_VERTICAL.
     */
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
}
