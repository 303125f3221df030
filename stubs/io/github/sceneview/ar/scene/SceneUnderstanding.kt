// Stand-in for SceneView's scene-understanding switches (io.github.sceneview.ar.scene).
package io.github.sceneview.ar.scene

data class SceneUnderstanding(
    val planeRenderer: Boolean,
    val depthOcclusion: Boolean,
    val instantPlacement: Boolean,
    val lightEstimation: Boolean
)
