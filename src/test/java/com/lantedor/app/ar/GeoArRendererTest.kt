/*
 * Drives GeoArRenderer one frame at a time under Robolectric. It checks the statuses the renderer
 * reports and where it translates each drawn model. Each frame() call sets a last known GPS fix
 * and builds a new geospatial Session. It then takes a fresh renderer through session, surface,
 * size and manifest in that order, draws once and returns the statuses. Manifests come from a
 * NativeArApiServer on a free local port that serves the arapi test resources, and the Matrix
 * shadow appends every translateM offset to a shared list. Terrain anchors arrive through
 * callbacks posted to the main looper, so tests idle that looper and draw again before reading
 * positions.
 */
package com.lantedor.app.ar

import android.app.Application
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.opengl.Matrix
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.ar.core.Config
import com.google.ar.core.Session
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOpenGLMatrix
import shopapi.NativeArApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [GeoArRendererTest.MatrixSpy::class])
class GeoArRendererTest {
    // TexturedDraw translates each drawn model to its anchor, so this records the anchors' positions.
    @Implements(Matrix::class)
    class MatrixSpy : ShadowOpenGLMatrix() {
        companion object {
            val moves = mutableListOf<Float>()
            /**
             * Replaces the real translation: m is left as it was and x, y, z are appended, so each
             * drawn model adds one triple in draw order.
             */
            @Implementation @JvmStatic fun translateM(m: FloatArray, offset: Int, x: Float, y: Float, z: Float) { moves += listOf(x, y, z) }
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private val server = NativeArApiServer.start(0, File(javaClass.getResource("/arapi")!!.toURI()))
    /**
     * Properties initialize in order, so the server is already listening and the shared baseUrl
     * points at it before this fetch. The later fetches in the tests rely on that same baseUrl.
     */
    private val photo = NativeArApi.run { baseUrl = "http://127.0.0.1:${server.address.port}"; fetchSession("billboardPhotoGlb_0123456789abcdef") }
    private val png = NativeArRenderable(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), null)
    private val statuses = mutableListOf<String>()
    private lateinit var renderer: GeoArRenderer

    init {
        // Session's constructor throws UnavailableArcoreNotInstalledException unless the ARCore
        // package is installed, so the package is registered with the shadow package manager
        // first.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        // JUnit makes a new instance for each test, but moves lives in the companion, so it is
        // emptied here to keep each test's record its own.
        MatrixSpy.moves.clear()
    }

    @After fun stop() = server.stop(0)

    // One frame of a fresh renderer (status is throttled per renderer) with a GPS fix at (lat, 139.767) ±acc m.
    private fun frame(lat: Double, acc: Float = 4f, m: NativeArSession = photo, r: List<NativeArRenderable> = listOf(png), resume: Boolean = true): List<String> {
        // Session's Earth reads this fix. accuracy becomes the horizontal accuracy, and
        // bearingAccuracyDegrees becomes the yaw accuracy, which is the ±5° seen in the statuses.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = lat; longitude = 139.767; accuracy = acc; bearingAccuracyDegrees = 5f })
        val s = Session(app)
        // Without geospatial mode enabled, session.earth is null.
        s.configure(s.config.apply { geospatialMode = Config.GeospatialMode.ENABLED })
        // Left unresumed, the camera reports PAUSED instead of TRACKING, which gates() uses for
        // its first status.
        if (resume) s.resume()
        // Cleared on each call, so the returned list holds only this renderer's statuses; statuses
        // reported later, after idling, still land in the same list.
        statuses.clear()
        renderer = GeoArRenderer({ 0 }, { statuses += it }).apply { setSession(s); onSurfaceCreated(null, null); onSurfaceChanged(null, 1080, 1920); setManifest(m, r); onDrawFrame(null) }
        return statuses.toList()
    }

    @Test fun gates() {
        // Not resumed, so the camera is not tracking and the renderer stops at the
        // camera-recognition status.
        assertEquals(listOf("カメラの位置を認識しています…"), frame(35.681, resume = false))
        // A ±20 m fix gets the stabilizing status, which echoes the 20 m and the 5° bearing
        // accuracy.
        assertEquals(listOf("位置を安定させています… ±20m / 向き±5°"), frame(35.681, 20f))
        // 0.01° of latitude from the target is about 1113 m.
        assertEquals(listOf("AR地点まで約1113m・現在精度±4m・撮影時±5m・合成±6m"), frame(35.691))
        // None of the three gated frames drew a model, so nothing was translated.
        assertEquals(emptyList<Float>(), MatrixSpy.moves)
    }

    @Test fun terrainAnchorWithinRadius() {
        // The photo session's GLB is parsed, so the renderer gets the model together with its
        // texture.
        val glb = PhotoGlbParser.parse(NativeArApi.fetchGlb(photo.glbUrl!!))
        assertEquals(listOf("地面を確認しています…"), frame(35.6808, r = listOf(NativeArRenderable(glb.textureBitmap, glb))))
        // Runs the terrain-resolve callback that the session's Earth posted to the main looper;
        // until then, the status is the ground check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("高精度ARを表示しています。位置精度±4m", statuses.last())
        // Draws once with the resolved anchor, which gives one translateM triple.
        renderer.onDrawFrame(null)
        // The fix is 0.0002° (22.26 m) south of the target; the stand-in's terrain is 1.4 m below the camera.
        assertArrayEquals(floatArrayOf(0f, -1.4f, -22.26f), MatrixSpy.moves.toFloatArray(), 0.01f)

        // A resolve still in flight when a new manifest comes is dropped, and the new target, 22.26 m south of the fix, is resolved.
        MatrixSpy.moves.clear()
        renderer.releaseAnchor()
        renderer.onDrawFrame(null)
        renderer.setManifest(photo.copy(latitude = 35.6806), listOf(png))
        // Two rounds of idling and drawing let callbacks posted during a draw run too. Exactly one
        // triple is expected, so only the new target's anchor gets drawn.
        repeat(2) { shadowOf(Looper.getMainLooper()).idle(); renderer.onDrawFrame(null) }
        assertArrayEquals(floatArrayOf(0f, -1.4f, 22.26f), MatrixSpy.moves.toFloatArray(), 0.01f)
    }

    @Test fun memoryItemsAroundViewer() {
        // The memory session carries two items, each with its own renderable, and the status
        // counts them.
        assertEquals(listOf("撮影地点判定OK・2枚の思い出をまとめて表示しています。"), frame(35.681, m = NativeArApi.fetchSession("memoryTwoItems_0123456789abcdef012"), r = listOf(png, png)))
        // The stand-in camera is at the origin facing -z: 0° is 2 m ahead, 90° turns forward (0, -1) to (1, 0).
        assertArrayEquals(floatArrayOf(0f, -1.4f, -2f, 3f, -1.4f, 0f), MatrixSpy.moves.toFloatArray(), 1e-4f)
    }
}
