/*
 * Immutable description of one model for the SceneView path: a key, its GLB URL, and its display
 * height, local distance and angle.
 */
package com.lantedor.app.ar

data class SceneViewAsset(val key: String, val glbUrl: String, val displayHeightM: Float, val localDistanceM: Float, val angleDeg: Float)
