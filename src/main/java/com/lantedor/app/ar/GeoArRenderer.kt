/*
 * Renders a location-gated AR scene with OpenGL ES. Each frame draws the camera image, then checks
 * camera tracking, the loaded manifest, Earth tracking, pose accuracy and distance to the target
 * before anything is placed. setManifest, setSession and releaseAnchor hand state to the frame
 * through volatile fields and the renderer's lock, and GL objects for scene items are built inside
 * the frame. Placement has three modes: several memory items anchored around the camera, one
 * memory anchor in front of the camera, or a terrain anchor resolved asynchronously at the target
 * coordinates. Each anchor is drawn as a photo GLB, falling back to a billboard when that draw
 * returns false.
 */
package com.lantedor.app.ar

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * displayRotation is read again each time display geometry is set, so a rotation change is picked
 * up on the next surface change or session bind. reportStatus gets user-facing status text, either
 * directly or through the 800 ms throttle.
 */
class GeoArRenderer(
    private val displayRotation: () -> Int,
    private val reportStatus: (String) -> Unit,
) : GLSurfaceView.Renderer {
    @Volatile private var session: Session? = null
    /**
     * Read once per frame into a local, so a concurrent setManifest cannot change the manifest
     * partway through a frame.
     */
    @Volatile private var manifest: NativeArSession? = null
    @Volatile private var anchor: Anchor? = null
    /**
     * Non-null only between setManifest and the next frame's ensureSceneRenderers, which consumes
     * it once.
     */
    @Volatile private var pendingSceneRenderables: List<NativeArRenderable>? = null
    /**
     * True while a terrain resolve is in flight.
     */
    private val resolvingTerrain = AtomicBoolean(false)
    private val background = CameraBackgroundRenderer()
    private val billboard = BillboardRenderer()
    private val photoGlb = PhotoGlbRenderer()
    /**
     * sceneBillboards, scenePhotoGlbs and sceneAnchors share indexes with
     * manifest.memorySceneItems. A null anchor slot means that item still has to be placed.
     */
    private var sceneBillboards: List<BillboardRenderer> = emptyList()
    private var scenePhotoGlbs: List<PhotoGlbRenderer> = emptyList()
    private var sceneAnchors = mutableListOf<Anchor?>()
    /**
     * Subtracted from the camera's height so local anchors sit roughly at floor level instead of
     * at eye level.
     */
    private val localCameraHeightEstimateM = 1.4f
    private var viewportWidth = 1
    private var viewportHeight = 1
    /**
     * Identity of the session whose camera texture is set. Comparing with !== lets a new session
     * or a new surface trigger a rebind.
     */
    private var cameraTextureBoundTo: Session? = null
    private var lastStatusAt = 0L
    // Counts setManifest and releaseAnchor calls, so a terrain resolve started before one of them is dropped.
    private var anchorGeneration = 0

    /**
     * Scene renderers need the GL thread, so the renderables are only stored here and are built in
     * ensureSceneRenderers. The anchor and scene lists change only under this renderer's lock, which
     * the GL thread holds for a whole frame.
     */
    @Synchronized fun setManifest(value: NativeArSession, renderables: List<NativeArRenderable>) {
        manifest = value
        // Old anchors are detached before being dropped, so ARCore stops tracking them.
        anchor?.detach(); anchor = null
        sceneAnchors.forEach { it?.detach() }
        sceneAnchors.clear(); sceneBillboards = emptyList(); scenePhotoGlbs = emptyList()
        pendingSceneRenderables = renderables
        resolvingTerrain.set(false); anchorGeneration++
        if (value.memorySceneItems.isEmpty() && renderables.isNotEmpty()) {
            val first = renderables.first()
            billboard.bitmap = first.bitmap; photoGlb.asset = first.photoGlb
        }
    }

    /**
     * Not synchronized. The frame reads the session once and rebinds the texture when the instance
     * differs.
     */
    fun setSession(value: Session?) { session = value }

    @Synchronized fun releaseAnchor() {
        anchor?.detach()
        anchor = null
        sceneAnchors.forEach { it?.detach() }
        // Keeps the list size so indexes still match the scene renderers. The null slots are
        // placed again on a later frame, relative to the camera pose at that time.
        sceneAnchors = MutableList(sceneAnchors.size) { null }
        resolvingTerrain.set(false); anchorGeneration++
    }

    private fun ensureSceneRenderers() {
        // Clearing the pending list first means each renderable list is turned into GL renderers
        // only once.
        val renderables = pendingSceneRenderables ?: return
        pendingSceneRenderables = null
        val m = manifest ?: return
        if (m.memorySceneItems.isEmpty()) {
            if (renderables.isNotEmpty()) {
                val first = renderables.first()
                billboard.bitmap = first.bitmap
                photoGlb.asset = first.photoGlb
            }
            return
        }
        // Extra items or renderables are ignored. For example, three items with two renderables
        // give two scene renderers.
        val count = minOf(m.memorySceneItems.size, renderables.size)
        sceneBillboards = (0 until count).map { BillboardRenderer().apply { createOnGlThread(); bitmap = renderables[it].bitmap } }
        scenePhotoGlbs = (0 until count).map { PhotoGlbRenderer().apply { createOnGlThread(); asset = renderables[it].photoGlb } }
        sceneAnchors = MutableList(count) { null }
    }

    /**
     * Runs under the lock so setManifest cannot swap the scene lists while they are being
     * recreated.
     */
    @Synchronized override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        background.createOnGlThread()
        billboard.createOnGlThread()
        photoGlb.createOnGlThread()
        // A new GL context means a new camera texture for the session and new GL state for the scene.
        cameraTextureBoundTo = null
        // Scene renderers already built belong to the old context, so their GL objects are created
        // again here.
        sceneBillboards.forEach { it.createOnGlThread() }
        scenePhotoGlbs.forEach { it.createOnGlThread() }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // A zero-size surface is clamped to 1 so the viewport and display geometry are never zero.
        viewportWidth = width.coerceAtLeast(1); viewportHeight = height.coerceAtLeast(1)
        GLES30.glViewport(0, 0, viewportWidth, viewportHeight)
        session?.setDisplayGeometry(displayRotation(), viewportWidth, viewportHeight)
    }

    @Synchronized override fun onDrawFrame(gl: GL10?) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        val s = session ?: return
        // Binds the camera texture once per session and GL surface, and only after the background has
        // created its texture. A new session also needs the display geometry set again.
        if (cameraTextureBoundTo !== s && background.textureId > 0) {
            s.setCameraTextureName(background.textureId)
            s.setDisplayGeometry(displayRotation(), viewportWidth, viewportHeight)
            cameraTextureBoundTo = s
        }
        // If update throws, the frame is skipped with only the clear applied. The next frame tries
        // again.
        val frame = try { s.update() } catch (e: Exception) { return }
        background.draw(frame)
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) { statusThrottled("カメラの位置を認識しています…"); return }
        val m = manifest
        if (m == null) { statusThrottled("ARデータを読み込んでいます…"); return }
        ensureSceneRenderers()
        if (!m.usesGeospatial) { statusThrottled("normal ARはWeb版で表示します。"); return }
        val earth = s.earth ?: return
        if (earth.trackingState != TrackingState.TRACKING) { statusThrottled("VPS / GPSで場所を認識しています。周囲をゆっくり映してください。"); return }
        val geo = earth.cameraGeospatialPose
        val acc = geo.horizontalAccuracy
        val yawAcc = geo.orientationYawAccuracy
        // A non-finite or non-positive horizontal accuracy, or a negative yaw accuracy, is treated
        // as not yet usable.
        if (!acc.isFinite() || acc <= 0.0 || !yawAcc.isFinite() || yawAcc < 0.0) { statusThrottled("位置精度を確認しています…"); return }
        if (acc > m.horizontalAccuracyThresholdM || yawAcc > m.orientationYawAccuracyThresholdDeg) { statusThrottled("位置を安定させています… ±${acc.roundToInt()}m / 向き±${yawAcc.roundToInt()}°"); return }
        val targetLat = m.latitude ?: return
        val targetLon = m.longitude ?: return
        val distance = haversineM(geo.latitude, geo.longitude, targetLat, targetLon)
        // When the manifest gives no radius, 100 m is used.
        val activationRadius = m.activationRadiusM ?: 100.0
        val captureAccuracy = (m.captureAccuracyM ?: 0.0).coerceAtLeast(0.0)
        // Current and capture errors are combined as a root sum of squares. Example: distance 120,
        // acc 30, capture 40 gives combined 50, and 120 − 50 = 70 ≤ 100, so the scene is shown.
        val combinedAccuracy = hypot(acc, captureAccuracy)
        if (distance - combinedAccuracy > activationRadius) { statusThrottled("AR地点まで約${distance.roundToInt()}m・現在精度±${acc.roundToInt()}m・撮影時±${captureAccuracy.roundToInt()}m・合成±${combinedAccuracy.roundToInt()}m"); return }

        if (m.experienceType == "memory" && m.memorySceneItems.isNotEmpty() && sceneBillboards.isNotEmpty()) {
            try {
                val cameraPose = camera.pose
                // The forward vector is flattened to the ground plane and normalized. The 0.001
                // floor avoids dividing by zero when the camera points straight up or down.
                val forward = cameraPose.compose(Pose.makeTranslation(0f, 0f, -1f))
                val rawX = forward.tx() - cameraPose.tx()
                val rawZ = forward.tz() - cameraPose.tz()
                val len = sqrt(rawX * rawX + rawZ * rawZ).coerceAtLeast(0.001f)
                val baseX = rawX / len
                val baseZ = rawZ / len
                val y = cameraPose.ty() - localCameraHeightEstimateM + m.groundOffsetM.toFloat()
                val count = minOf(m.memorySceneItems.size, sceneBillboards.size)
                // If the item count changed, all slots are reset so indexes line up again.
                if (sceneAnchors.size != count) sceneAnchors = MutableList(count) { null }
                for (i in 0 until count) {
                    if (sceneAnchors[i] == null) {
                        // Rotate the horizontal forward direction by the item's angle and place it at its own distance
                        val item = m.memorySceneItems[i]
                        val rad = Math.toRadians(item.angleDeg.toDouble())
                        val c = cos(rad).toFloat(); val sn = sin(rad).toFloat()
                        // This is a rotation about the vertical axis. Example: base (0, −1) with
                        // angleDeg 90 gives c = 0 and sn = 1, so dir = (1, 0).
                        val dirX = baseX * c - baseZ * sn
                        val dirZ = baseX * sn + baseZ * c
                        // Only empty slots are placed, so an item stays fixed in the world once
                        // its anchor exists.
                        sceneAnchors[i] = s.createAnchor(Pose.makeTranslation(cameraPose.tx() + dirX * item.localDisplayDistanceM, y, cameraPose.tz() + dirZ * item.localDisplayDistanceM))
                    }
                }
                if (count > 1) {
                    statusThrottled("撮影地点判定OK・${count}枚の思い出をまとめて表示しています。")
                } else {
                    statusThrottled("撮影地点判定OK・正面${m.localDisplayDistanceM}mに表示しています。")
                }
            } catch (e: Exception) {
                // Slots whose anchor creation failed stay null, so the next frame retries them.
                reportStatus("思い出ARの配置を再試行します: ${e.javaClass.simpleName}")
            }
            // Uses the smallest of the three sizes, because the loop above may have stopped early
            // after an exception.
            val count = minOf(sceneAnchors.size, sceneBillboards.size, m.memorySceneItems.size)
            for (i in 0 until count) {
                sceneAnchors[i]?.let { a ->
                    if (!(scenePhotoGlbs.getOrNull(i)?.draw(a, camera, m.memorySceneItems[i].displayHeightM) ?: false)) sceneBillboards[i].draw(a, camera, m.memorySceneItems[i].displayHeightM)
                }
            }
        } else if (m.experienceType == "memory") {
            if (anchor == null) {
                try {
                    val cameraPose = camera.pose
                    // Normalizing the flattened vector keeps the full display distance even when
                    // the camera is tilted.
                    val forward = cameraPose.compose(Pose.makeTranslation(0f, 0f, -m.localDisplayDistanceM))
                    val rawX = forward.tx() - cameraPose.tx()
                    val rawZ = forward.tz() - cameraPose.tz()
                    val len = sqrt(rawX * rawX + rawZ * rawZ).coerceAtLeast(0.001f)
                    anchor = s.createAnchor(Pose.makeTranslation(cameraPose.tx() + rawX / len * m.localDisplayDistanceM, cameraPose.ty() - localCameraHeightEstimateM + m.groundOffsetM.toFloat(), cameraPose.tz() + rawZ / len * m.localDisplayDistanceM))
                } catch (e: Exception) {
                    reportStatus("普通ARの配置を再試行します: ${e.javaClass.simpleName}")
                }
            }
            // If anchor creation failed, nothing is drawn this frame.
            anchor?.let { drawPrimary(it, camera, m.displayHeightM) }
        } else {
            // compareAndSet allows only one terrain resolve in flight at a time. The callback or
            // the catch clears the flag so a later frame can retry. A callback from before the last
            // setManifest or releaseAnchor is stale and leaves the flag to the newer request.
            if (anchor == null && resolvingTerrain.compareAndSet(false, true)) {
                statusThrottled("地面を確認しています…")
                try {
                    // acc is the value from the frame that started the request. A failed or stale
                    // result's anchor is detached.
                    val generation = anchorGeneration
                    // The callback takes the renderer's lock, so it cannot interleave with a
                    // frame, setManifest or releaseAnchor. On success the anchor is drawn from the
                    // next frame on. On failure the anchor is detached and the flag is cleared, so
                    // a later frame requests again.
                    earth.resolveAnchorOnTerrainAsync(targetLat, targetLon, m.groundOffsetM, 0f, 0f, 0f, 1f) { a, st -> synchronized(this) { if (generation != anchorGeneration) { a?.detach(); return@synchronized }; resolvingTerrain.set(false); if (st == Anchor.TerrainAnchorState.SUCCESS && a != null) { anchor = a; reportStatus("高精度ARを表示しています。位置精度±${acc.roundToInt()}m") } else { a?.detach(); reportStatus("地面への固定に失敗しました。少し移動して再試行します。") } } }
                } catch (e: Exception) {
                    // Clearing the flag lets a later frame start a new request after a synchronous
                    // failure.
                    resolvingTerrain.set(false)
                    reportStatus("地面への固定を再試行します: ${e.javaClass.simpleName}")
                }
            }
            anchor?.let { drawPrimary(it, camera, m.displayHeightM) }
        }
    }

    private fun drawPrimary(anchor: Anchor, camera: Camera, displayHeightM: Float) {
        // The billboard is used only when the photo GLB reports it did not draw.
        if (!photoGlb.draw(anchor, camera, displayHeightM)) billboard.draw(anchor, camera, displayHeightM)
    }

    /**
     * Messages arriving within 800 ms of the last shown one are dropped, not queued.
     */
    private fun statusThrottled(message: String) { val now = System.currentTimeMillis(); if (now - lastStatusAt >= 800L) { lastStatusAt = now; reportStatus(message) } }
    /**
     * Haversine distance in metres on a sphere of radius r. min(1.0, …) keeps asin within its
     * domain when rounding pushes sqrt(h) slightly above 1.
     */
    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double { val r = 6_378_137.0; val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2); val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1); val h = sin(dp / 2).pow(2.0) + cos(p1) * cos(p2) * sin(dl / 2).pow(2.0); return 2 * r * asin(min(1.0, sqrt(h))) }
}
