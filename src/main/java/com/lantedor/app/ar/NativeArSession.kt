/*
 * Value types for a native AR session, as NativeArApi.fetchSession builds them from the API's
 * JSON. Nullable fields are the ones the API may omit or send as null, and non-null URLs are
 * already absolute. memorySceneItems is empty when the session has no memory items.
 */
package com.lantedor.app.ar

data class NativeArSession(
    val orderUid: String,
    val experienceType: String,
    val usesGeospatial: Boolean,
    val webFallbackUrl: String,
    val glbUrl: String?,
    val transparentPngUrl: String?,
    val assetKind: String,
    val latitude: Double?,
    val longitude: Double?,
    val horizontalAccuracyThresholdM: Double,
    val orientationYawAccuracyThresholdDeg: Double,
    val activationRadiusM: Double?,
    val captureAccuracyM: Double?,
    val groundOffsetM: Double,
    val displayHeightM: Float,
    val localDisplayDistanceM: Float,
    val memorySceneItems: List<NativeArMemoryItem>,
)

data class NativeArMemoryItem(
    val orderUid: String,
    val glbUrl: String?,
    val transparentPngUrl: String?,
    val assetKind: String,
    val displayHeightM: Float,
    val localDisplayDistanceM: Float,
    val angleDeg: Float,
)
