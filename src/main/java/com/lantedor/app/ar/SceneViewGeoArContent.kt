/*
 * Shows one or more GLB models in a geospatial AR view once the device is close enough to a target
 * location and its position is accurate enough. The composable builds an asset list from the
 * manifest and a parallel anchor list with one null slot per asset. On every AR frame it calls
 * placeSceneViewAnchors, which checks tracking, accuracy and distance before filling slots. The
 * content block draws an asset only when both its anchor slot and its loaded model exist.
 * Per-order state is keyed by manifest.orderUid, so a new order starts fresh.
 */
package com.lantedor.app.ar

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.google.android.filament.gltfio.FilamentInstance
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.scene.SceneUnderstanding
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberModelInstance
import io.github.sceneview.rememberModelLoader
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Assumed height of the camera above the ground in memory mode; it is subtracted from the camera's
 * y to estimate floor level.
 */
private const val LOCAL_CAMERA_HEIGHT_ESTIMATE_M = 1.4f
/**
 * Once this delay has passed, any asset whose model has not loaded triggers the fatal fallback.
 */
private const val MODEL_LOAD_TIMEOUT_MS = 60_000L
/**
 * Minimum gap between two status messages that reach onStatus.
 */
private const val STATUS_THROTTLE_MS = 800L

@Composable
fun SceneViewGeoArContent(
    manifest: NativeArSession,
    onStatus: (String) -> Unit,
    onVpsStatus: (String) -> Unit,
    onFatal: (String) -> Unit
) {
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    // Anchor slot i always belongs to assets[i], so the anchor list is created with exactly
    // assets.size nulls.
    val assets = remember(manifest.orderUid) { sceneViewAssets(manifest) }
    val anchors = remember(manifest.orderUid) {
        mutableStateListOf<Anchor?>().apply { repeat(assets.size) { add(null) } }
    }
    // An asset counts as loaded only when its entry is true; a missing entry counts as not loaded.
    val loadedAssets = remember(manifest.orderUid) { mutableStateMapOf<String, Boolean>() }
    // True while a terrain anchor request is in flight, so a frame cannot start a second request.
    val resolvingTerrain = remember(manifest.orderUid) { AtomicBoolean(false) }
    val fatalSent = remember(manifest.orderUid) { AtomicBoolean(false) }
    // Cleared on dispose so that terrain results arriving later detach their anchor instead of
    // storing it.
    val alive = remember(manifest.orderUid) { AtomicBoolean(true) }
    val lastStatusAt = remember(manifest.orderUid) { AtomicLong(0L) }

    // Messages arriving within the throttle window are dropped, not queued. For example, if one is
    // accepted at t=1000, one at t=1500 is dropped and one at t=1800 passes. compareAndSet lets
    // only one of two racing callers through.
    fun throttledStatus(message: String) {
        val now = System.currentTimeMillis()
        val last = lastStatusAt.get()
        if (now - last >= STATUS_THROTTLE_MS && lastStatusAt.compareAndSet(last, now)) {
            onStatus(message)
        }
    }

    // Only the first fatal message for an order reaches onFatal; later ones are ignored.
    fun reportFatal(message: String) {
        if (fatalSent.compareAndSet(false, true)) onFatal(message)
    }

    // Falls back when not every model has loaded within the timeout.
    LaunchedEffect(manifest.orderUid, assets.size) {
        // The timer restarts whenever orderUid or the asset count changes. With no assets, any()
        // is false and nothing is reported.
        delay(MODEL_LOAD_TIMEOUT_MS)
        val hasPlaceholder = assets.any { loadedAssets[it.key] != true }
        if (hasPlaceholder) {
            reportFatal("SceneView GLBの読み込みがタイムアウトしました。従来ARへ切り替えます。")
        }
    }

    DisposableEffect(manifest.orderUid) {
        onDispose {
            // alive is cleared before the anchors are detached, so a terrain callback posted after
            // this point discards its result. Detach errors are ignored.
            alive.set(false)
            anchors.forEach { anchor ->
                if (anchor != null) {
                    try {
                        anchor.detach()
                    } catch (_: Exception) {}
                }
            }
        }
    }

    // Plane finding is off: anchors here come only from terrain resolution or from poses relative
    // to the camera.
    ARSceneView(
        modifier = Modifier.fillMaxSize(),
        engine = engine,
        modelLoader = modelLoader,
        planeFindingMode = Config.PlaneFindingMode.DISABLED,
        depthMode = Config.DepthMode.AUTOMATIC,
        geospatialMode = Config.GeospatialMode.ENABLED,
        focusMode = Config.FocusMode.AUTO,
        sceneUnderstanding = SceneUnderstanding(true, true, false, false),
        onSessionCreated = { session ->
            if (!session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                // Returning here also skips the VPS availability check.
                reportFatal("この端末はGeospatial ARに対応していません。")
                return@ARSceneView
            }
            val lat = manifest.latitude
            val lon = manifest.longitude
            if (lat != null && lon != null) {
                // VPS availability is queried only when the manifest has both coordinates. Either
                // the result name or the exception class name goes to onVpsStatus.
                try {
                    session.checkVpsAvailabilityAsync(lat, lon) { availability ->
                        onVpsStatus("VPS:${availability.name}")
                    }
                } catch (e: Exception) {
                    onVpsStatus("VPS:${e.javaClass.simpleName}")
                }
            }
        },
        onSessionFailed = { exception ->
            reportFatal("SceneView ARCore開始失敗: ${exception.javaClass.simpleName}")
        },
        onConfigDowngraded = { downgrade ->
            throttledStatus("AR機能を端末対応範囲へ調整しました: $downgrade")
        },
        onTrackingFailureChanged = { reason ->
            if (reason != null && reason.name != "NONE") {
                // A reason named NONE means tracking has not failed, so nothing is shown.
                throttledStatus("カメラ追跡を回復しています: ${reason.name}")
            }
        },
        onSessionUpdated = { session, frame ->
            placeSceneViewAnchors(
                session = session,
                frameCameraPose = frame.camera.pose,
                cameraTracking = frame.camera.trackingState,
                manifest = manifest,
                assets = assets,
                anchors = anchors,
                resolvingTerrain = resolvingTerrain,
                alive = alive,
                onStatus = ::throttledStatus
            )
        },
        content = {
            assets.forEachIndexed { index, asset ->
                key(asset.key) {
                    // The instance is null until the GLB has loaded. key(asset.key) ties each
                    // remembered instance to its asset across recompositions.
                    val modelInstance = rememberModelInstance(modelLoader, asset.glbUrl)
                    LaunchedEffect(asset.key, modelInstance) {
                        // Records both loaded and not-yet-loaded states, which the timeout check
                        // reads.
                        loadedAssets[asset.key] = modelInstance != null
                        if (modelInstance != null) {
                            throttledStatus("3Dモデルを読み込みました。場所を認識しています。")
                        }
                    }
                    // getOrNull guards the index, although the anchor list is created with the
                    // same size as assets.
                    val anchor = anchors.getOrNull(index)
                    if (anchor != null && modelInstance != null) {
                        AnchorNode(anchor = anchor) {
                                // centerOrigin with y = -1 puts the model's origin at the bottom
                                // of its bounds, so it stands on the anchor. Scale is uniform on
                                // all axes.
                                ModelNode(
                                    modelInstance = modelInstance,
                                    autoAnimate = true,
                                    animationLoop = true,
                                    centerOrigin = Float3(0f, -1f, 0f),
                                    scale = Float3(exactHeightScale(modelInstance, asset.displayHeightM))
                                )
                        }
                    }
                }
            }
        }
    )
}

/**
 * The authored height is taken from the bounding box (twice the y half-extent). For example, a
 * half-extent of 0.5 gives 1.0 m, so a target of 1.8 m gives scale 1.8. A zero, non-finite or
 * non-positive height falls back to 1.
 */
private fun exactHeightScale(instance: FilamentInstance, targetHeightM: Float): Float {
    val authoredHeightM = instance.asset.boundingBox.halfExtent[1] * 2f
    return if (
        authoredHeightM.isFinite() &&
        authoredHeightM > 1e-6f &&
        targetHeightM.isFinite() &&
        targetHeightM > 0f
    ) targetHeightM / authoredHeightM else 1f
}

/**
 * When memory items exist they take precedence, and items with no URL are dropped. If all of them
 * lack URLs, the result is empty and there is no fallback to the single manifest model. The single
 * model uses the order uid as its key and angle 0.
 */
private fun sceneViewAssets(manifest: NativeArSession): List<SceneViewAsset> {
    if (manifest.memorySceneItems.isNotEmpty()) {
        return manifest.memorySceneItems.mapNotNull { item ->
            val url = item.glbUrl.takeUnless { it.isNullOrBlank() } ?: return@mapNotNull null
            SceneViewAsset(
                key = item.orderUid,
                glbUrl = url,
                displayHeightM = item.displayHeightM,
                localDistanceM = item.localDisplayDistanceM,
                angleDeg = item.angleDeg
            )
        }
    }
    val url = manifest.glbUrl.takeUnless { it.isNullOrBlank() } ?: return emptyList()
    return listOf(
        SceneViewAsset(
            key = manifest.orderUid,
            glbUrl = url,
            displayHeightM = manifest.displayHeightM,
            localDistanceM = manifest.localDisplayDistanceM,
            angleDeg = 0f
        )
    )
}

/**
 * Called on every frame. Each early return posts a status message and leaves the anchors
 * unchanged, so the work is retried on the next frame.
 */
private fun placeSceneViewAnchors(
    session: Session,
    frameCameraPose: Pose,
    cameraTracking: TrackingState,
    manifest: NativeArSession,
    assets: List<SceneViewAsset>,
    anchors: MutableList<Anchor?>,
    resolvingTerrain: AtomicBoolean,
    alive: AtomicBoolean,
    onStatus: (String) -> Unit
) {
    if (cameraTracking != TrackingState.TRACKING) {
        onStatus("カメラの位置を認識しています…")
        return
    }
    val earth = session.earth ?: run {
        onStatus("Geospatial情報を待っています…")
        return
    }
    if (earth.trackingState != TrackingState.TRACKING) {
        onStatus("VPS / GPSで場所を認識しています。周囲をゆっくり映してください。")
        return
    }
    val pose = earth.cameraGeospatialPose
    val hAcc = pose.horizontalAccuracy
    val yawAcc = pose.orientationYawAccuracy
    // Horizontal accuracy must be finite and positive; yaw accuracy may be exactly zero.
    if (!hAcc.isFinite() || hAcc <= 0.0 || !yawAcc.isFinite() || yawAcc < 0.0) {
        onStatus("位置精度を確認しています…")
        return
    }
    if (hAcc > manifest.horizontalAccuracyThresholdM || yawAcc > manifest.orientationYawAccuracyThresholdDeg) {
        onStatus("位置を安定させています… ±${hAcc.roundToInt()}m / 向き±${yawAcc.roundToInt()}°")
        return
    }

    // A missing target coordinate stops placement without any status message.
    val targetLat = manifest.latitude ?: return
    val targetLon = manifest.longitude ?: return
    val distance = haversineM(pose.latitude, pose.longitude, targetLat, targetLon)
    // With no radius in the manifest, the model activates within 100 m.
    val activationRadiusM = manifest.activationRadiusM ?: 100.0
    val captureAccuracyM = (manifest.captureAccuracyM ?: 0.0).coerceAtLeast(0.0)
    // The live and capture-time errors are combined as a root sum of squares. For example, hAcc 3
    // and capture 4 give 5; then a distance of 104 against radius 100 gives 99, which passes.
    val combinedAccuracyM = hypot(hAcc, captureAccuracyM)
    if (distance - combinedAccuracyM > activationRadiusM) {
        onStatus(
            "AR地点まで約${distance.roundToInt()}m" +
                "・現在精度±${hAcc.roundToInt()}m" +
                "・撮影時±${captureAccuracyM.roundToInt()}m" +
                "・合成±${combinedAccuracyM.roundToInt()}m"
        )
        return
    }

    // Memory scenes are placed relative to the current camera rather than at geospatial
    // coordinates.
    if (manifest.experienceType == "memory") {
        if (assets.isEmpty()) return
        // The point 1 m along the camera's -Z axis gives its forward direction. This is flattened
        // onto the ground plane and normalised; the 0.001 floor avoids dividing by zero when the
        // camera looks straight up or down.
        val forward = frameCameraPose.compose(Pose.makeTranslation(0f, 0f, -1f))
        val forwardX = forward.tx() - frameCameraPose.tx()
        val forwardZ = forward.tz() - frameCameraPose.tz()
        val forwardLength = sqrt(forwardX * forwardX + forwardZ * forwardZ).coerceAtLeast(0.001f)
        val dirX = forwardX / forwardLength
        val dirZ = forwardZ / forwardLength
        // For example, a camera y of 1.6 with a ground offset of 0 gives a floor at 0.2.
        val y = frameCameraPose.ty() - LOCAL_CAMERA_HEIGHT_ESTIMATE_M + manifest.groundOffsetM.toFloat()
        assets.forEachIndexed { index, asset ->
            if (index >= anchors.size || anchors[index] != null) return@forEachIndexed
            val radians = Math.toRadians(asset.angleDeg.toDouble())
            val c = cos(radians).toFloat()
            val s = sin(radians).toFloat()
            // Rotates the flat forward direction by angleDeg about the vertical axis. For example,
            // 90° turns (0, -1) into (1, 0).
            val rotX = dirX * c - dirZ * s
            val rotZ = dirX * s + dirZ * c
            val x = frameCameraPose.tx() + rotX * asset.localDistanceM
            val z = frameCameraPose.tz() + rotZ * asset.localDistanceM
            try {
                // If creation fails, the slot stays null and the anchor is retried on the next
                // frame.
                anchors[index] = session.createAnchor(Pose.makeTranslation(x, y, z))
            } catch (exception: Exception) {
                onStatus("3D AR配置を再試行します: ${exception.javaClass.simpleName}")
            }
        }
        // This status is posted on every qualifying frame and is thinned only by the throttle.
        onStatus(
            if (assets.size > 1) {
                "撮影地点判定OK・${assets.size}個の3Dモデルを表示しています。"
            } else {
                "撮影地点判定OK・正面${manifest.localDisplayDistanceM}mに3D表示しています。"
            }
        )
        return
    }

    // In this mode only slot 0 is ever filled. The compareAndSet allows one request at a time.
    if (anchors.isNotEmpty() && anchors[0] == null && resolvingTerrain.compareAndSet(false, true)) {
        onStatus("地面を確認しています…")
        try {
            // Requests an anchor at the target coordinates, groundOffsetM above the terrain, with
            // the identity rotation (0, 0, 0, 1).
            earth.resolveAnchorOnTerrainAsync(
                targetLat,
                targetLon,
                manifest.groundOffsetM,
                0f,
                0f,
                0f,
                1f
            ) { anchor, state ->
                resolvingTerrain.set(false)
                // The result is handled on the main looper, which is where alive is read and
                // anchor slot 0 is written.
                Handler(Looper.getMainLooper()).post {
                    if (!alive.get()) {
                        if (anchor != null) {
                            try {
                                anchor.detach()
                            } catch (_: Exception) {}
                        }
                        return@post
                    }
                    if (state == Anchor.TerrainAnchorState.SUCCESS && anchor != null) {
                        // The accuracy shown is the value captured on the frame that started the
                        // request.
                        anchors[0] = anchor
                        onStatus("高精度3D ARを表示しています。位置精度±${hAcc.roundToInt()}m")
                    } else {
                        // The rejected anchor is released and slot 0 stays null, so the next
                        // qualifying frame tries again.
                        if (anchor != null) {
                            try {
                                anchor.detach()
                            } catch (_: Exception) {}
                        }
                        onStatus("地面への固定に失敗しました。少し移動して再試行します。")
                    }
                }
            }
        } catch (exception: Exception) {
            // Clearing the flag lets the next frame issue a new request.
            resolvingTerrain.set(false)
            onStatus("地面への固定を再試行します: ${exception.javaClass.simpleName}")
        }
    }
}

/**
 * Great-circle distance in metres on a sphere using the WGS84 equatorial radius. minOf keeps
 * rounding error from pushing asin outside its domain. For example, 0.001° of latitude gives about
 * 111.3 m.
 */
private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_378_137.0
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dp = p2 - p1
    val dl = Math.toRadians(lon2 - lon1)
    val a = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
    return 2 * r * asin(minOf(1.0, sqrt(a)))
}
