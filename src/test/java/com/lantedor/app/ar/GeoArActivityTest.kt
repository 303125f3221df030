/*
 * Robolectric tests for GeoArActivity against a local HTTP server that serves the native AR API
 * from test resources. Each test starts with ARCore installed, camera and location granted, and
 * the disclosure accepted. It then drives the activity through one part of its launch flow: token
 * checks, the one-time disclosure dialog, permission requests, ARCore install and Geospatial
 * support, content selection, the memory chooser, or GPS diagnostics. Assertions read the status
 * and diagnostics TextViews and the web page the activity opens when it falls back.
 */
package com.lantedor.app.ar

import android.Manifest.permission.*
import android.app.Application
import android.content.DialogInterface.*
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import shopapi.NativeArApiServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class GeoArActivityTest {
    /**
     * These are getters rather than stored fields, so each access looks the service or looper up
     * afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("batta_native_ar", 0)
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val looper get() = shadowOf(getMainLooper())
    /**
     * Folder of API responses and assets that the server serves.
     */
    private val data = File(javaClass.getResource("/arapi")!!.toURI())
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port. baseUrl then points fetchSession at this
        // server.
        server = NativeArApiServer.start(0, data)
        NativeArApi.baseUrl = "http://127.0.0.1:${server.address.port}"
        installArCore()
        shadowOf(app).grantPermissions(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // commit writes synchronously, so consent is stored before any activity reads it.
        prefs.edit().putBoolean(CONSENT, true).commit()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * ARCore counts as installed once a package with its name exists.
     */
    private fun installArCore() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })

    private fun build(token: String?) = Robolectric.buildActivity(
        GeoArActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("lantedor://ar" + (token?.let { "?token=$it" } ?: "")))
    )

    /**
     * setup runs the activity through create, start, resume and visible.
     */
    private fun launch(token: String?) = build(token).setup().get()

    /**
     * Waits until a photo status appears or the activity finishes on its way to the web page.
     */
    private fun loaded(token: String) = launch(token).also { a -> until(a) { a.status.startsWith("PHOTO") || a.isFinishing } }

    // Each pass runs one frame: with the Choreographer paused, a pending layout pass holds posted work until then.
    private fun until(a: GeoArActivity, done: () -> Boolean) {
        // Ten-second wall-clock limit. The failure message shows the last status seen.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out at: ${a.status}", System.currentTimeMillis() < end)
            // The sleep gives background network work time to finish before the looper advances by
            // one frame.
            Thread.sleep(10)
            looper.idleFor(FRAME)
        }
    }

    /**
     * The content's first child is a ViewGroup whose child 0 is the scene view, child 1 the status
     * text, and child 2 the diagnostics text.
     */
    private fun GeoArActivity.child(i: Int) = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)
    private val GeoArActivity.status get() = (child(1) as TextView).text.toString()
    private val GeoArActivity.diagnostics get() = (child(2) as TextView).text.toString()

    /**
     * The web fallback opens a page on the shop origin and finishes the activity. By default the
     * expected page is the conversion page.
     */
    private fun assertWeb(a: GeoArActivity, path: String = "/ar_conversion.html") {
        assertEquals("https://shop.example$path", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(a.isFinishing)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Longitude is fixed; only latitude and accuracy vary between fixes.
     */
    private fun fix(lat: Double, accuracy: Float) = Location(GPS_PROVIDER).also {
        it.latitude = lat
        it.longitude = 139.767
        it.accuracy = accuracy
    }

    @Test
    fun missingOrMalformedTokenOpensWebPage() {
        // No token, a short token, 41 characters ending in "!", and 129 characters: each must open
        // the web page.
        for (token in listOf(null, "short_token", "a".repeat(40) + "!", "a".repeat(129))) assertWeb(launch(token))
    }

    @Test
    fun disclosureShownOnceAndDeclineOpensWebAr() {
        // Clearing the preferences removes consent, so the disclosure dialog appears.
        prefs.edit().clear().commit()
        val first = launch(BILLBOARD)
        val notice = dialog()
        assertEquals("高精度ARについて", notice.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Accepting stores consent, and loading continues.
        notice.getButton(BUTTON_POSITIVE).performClick()
        until(first) { first.status.startsWith("PHOTO AR GLB") }
        assertTrue(prefs.getBoolean(CONSENT, false))
        // A second launch shows no new dialog; the latest dialog is still the first one.
        loaded(BILLBOARD)
        assertSame(notice, dialog())

        prefs.edit().clear().commit()
        // Declining opens the web AR page instead.
        val declined = launch(BILLBOARD)
        assertEquals("Web ARを使う", dialog().getButton(BUTTON_NEGATIVE).text)
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertWeb(declined)
    }

    @Test
    fun refusedCameraOrFineLocationOpensWeb() {
        // With all three permissions denied, they are requested together in one request.
        shadowOf(app).denyPermissions(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val a = launch(BILLBOARD)
        val all = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), all.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Refusing the camera (-1) while both location permissions are granted still opens the web
        // page.
        a.onRequestPermissionsResult(all.requestCode, all.requestedPermissions, intArrayOf(-1, 0, 0))
        assertWeb(a)

        // Only approximate location: the pair is asked again, and coarse alone is a refusal.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        // With the camera granted and fine location denied, only the location pair is requested.
        // Granting coarse without fine counts as a refusal and shows a status first.
        val b = launch(BILLBOARD)
        val pair = shadowOf(b).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), pair.requestedPermissions.toList())
        b.onRequestPermissionsResult(pair.requestCode, pair.requestedPermissions, intArrayOf(0, -1))
        assertEquals("高精度ARにはカメラと正確な位置情報が必要です。", b.status)
        assertWeb(b)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Everything is granted and the result reports success, so the photo GLB loads.
        val c = launch(BILLBOARD)
        c.onRequestPermissionsResult(pair.requestCode, pair.requestedPermissions, intArrayOf(0, 0))
        until(c) { c.status.startsWith("PHOTO AR GLB") }
    }

    @Test
    fun arCoreInstallAndGeospatialSupport() {
        // Without the ARCore package, the activity prepares an install prompt.
        shadowOf(app.packageManager).removePackage("com.google.ar.core")
        // The install prompt covers the activity, so it is resumed only when the user comes back.
        val declined = build(BILLBOARD).create().start()
        assertEquals("Google Play開発者サービス（AR）を準備しています…", declined.get().status)
        // Resuming while the package is still absent counts as a declined install and falls back
        // to the web.
        declined.resume()
        assertEquals("ARCoreを開始できませんでした: UnavailableUserDeclinedInstallationException", declined.get().status)
        assertWeb(declined.get())

        val installed = build(BILLBOARD).create().start()
        val a = installed.get()
        // Installing before resume lets the flow continue to the photo GLB.
        installArCore()
        installed.resume().visible()
        until(a) { a.status.startsWith("PHOTO AR GLB") }

        // Without a GPS provider, Geospatial AR is reported unavailable and web AR opens.
        gps.removeProvider(GPS_PROVIDER)
        val unsupported = launch(BILLBOARD)
        assertEquals("この端末では高精度Geospatial ARを利用できません。Web ARを開きます。", unsupported.status)
        assertWeb(unsupported)
    }

    @Test
    fun sessionManifestDecidesLegacyContent() {
        // A billboard photo GLB loads. A broken photo GLB falls back to the PNG. A normal AR
        // session opens the viewer for its order, and an unknown token fails with HTTP 404 and
        // opens the web page.
        assertEquals("PHOTO AR GLBを1件読み込みました。場所を認識しています。", loaded(BILLBOARD).status)
        assertEquals(PNG, loaded("brokenPhotoGlb_0123456789abcdef012").status)
        assertWeb(loaded("normalArSession_0123456789abcdef01"), "/ar_viewer.html?order=order-3")
        val unknown = loaded("unknownToken_0123456789abcdef0123")
        assertEquals("ARデータを読み込めませんでした: HTTP 404", unknown.status)
        assertWeb(unknown)
    }

    @Test
    fun memoryChooserLoadsAllItemsOrTheTopLevelAsset() {
        // Each pair is the button to press and the expected bitmap widths. Both items load for the
        // positive button, and only the top-level asset for the negative one.
        for ((button, widths) in listOf(BUTTON_POSITIVE to listOf(1280, 1280), BUTTON_NEGATIVE to listOf(2048))) {
            val a = launch("memoryTwoItems_0123456789abcdef012")
            until(a) { a.status == "この場所には2枚の思い出があります。" }
            assertEquals(if (button == BUTTON_POSITIVE) "2枚まとめて見る" else "この1枚だけ見る", dialog().getButton(button).text)
            dialog().getButton(button).performClick()
            until(a) { a.status.startsWith("PHOTO") }
            assertEquals(PNG, a.status)
            assertEquals(widths, renderables(a).map { it.bitmap.width })
        }
    }

    // The renderer holds the loaded items until its GL thread builds the scene, which never runs here.
    @Suppress("UNCHECKED_CAST")
    private fun renderables(a: GeoArActivity): List<NativeArRenderable> {
        // Reads private state by reflection: the activity's renderer field, then that renderer's
        // pendingSceneRenderables list.
        val renderer = GeoArActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(a)
        return GeoArRenderer::class.java.getDeclaredField("pendingSceneRenderables").apply { isAccessible = true }.get(renderer) as List<NativeArRenderable>
    }

    @Test
    fun modelSessionRunsSceneView() {
        // The model download waits until the anchor is placed, so both throttled statuses get through.
        val gate = CountDownLatch(1)
        // Replaces the model route so the response is held back until gate opens, for at most 10
        // seconds.
        server.createContext("/assets/model.glb") { ex ->
            gate.await(10, SECONDS)
            val glb = File(data, "assets/model.glb").readBytes()
            ex.sendResponseHeaders(200, glb.size.toLong())
            ex.responseBody.use { it.write(glb) }
        }
        // From here on, frames advance only through idleFor calls on the looper.
        ShadowChoreographer.setPaused(true)
        // A GPS fix is queued before launch.
        gps.simulateLocation(fix(35.681, 4f))
        val a = launch("modelGlbSession_0123456789abcdef01")
        until(a) { a.child(0) is ComposeView }
        assertEquals("SceneView / Filamentで3D ARを準備しています…", a.status)
        // Three frames later the status has moved on to ground checking, and the diagnostics still
        // show no fix.
        repeat(3) { looper.idleFor(FRAME) }
        assertEquals("地面を確認しています…", a.status)
        assertEquals("GPS:測位待ち / VPS:UNAVAILABLE", a.diagnostics)
        // The 850 ms sleep lets the throttle let the next status through before the model is
        // released.
        Thread.sleep(850)
        gate.countDown()
        until(a) { a.status == MODEL_LOADED }
        // Once anchored, later frames report nothing.
        Thread.sleep(850)
        looper.idleFor(FRAME)
        assertEquals(MODEL_LOADED, a.status)
    }

    @Test
    fun missingModelFallsBackOnceWithoutFetchingAgain() {
        ShadowChoreographer.setPaused(true)
        // The manifest names a model that the server does not serve.
        val a = launch("missingModel_0123456789abcdef01234")
        until(a) { a.diagnostics.endsWith("VPS:UNAVAILABLE") }
        assertEquals("SceneView / Filamentで3D ARを準備しています…", a.status)
        val scene = a.child(0) as ComposeView
        // Manifest asset URLs are absolute, so only a second session fetch would reach this closed port.
        NativeArApi.baseUrl = "http://127.0.0.1:1"
        // Advancing 61 s of looper time makes the activity give up on the SceneView path.
        looper.idleFor(Duration.ofSeconds(61))
        until(a) { a.status.startsWith("PHOTO") || a.isFinishing }
        assertEquals(PNG, a.status)
        // The scene has been replaced by a GLSurfaceView for the legacy renderers.
        assertTrue(a.child(0) is GLSurfaceView)
        // The replaced scene is disposed, so its session no longer holds the camera.
        assertFalse(scene.hasComposition)
        // Another 61 s later the status is unchanged, so the fallback ran only once.
        Thread.sleep(850)
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(PNG, a.status)
    }

    @Test
    fun diagnosticsFollowGpsWhileResumed() {
        // The controller is kept so the test can pause and resume the activity.
        val controller = build(BILLBOARD).setup()
        val a = controller.get()
        until(a) { a.status.startsWith("PHOTO") && a.diagnostics.endsWith("VPS:UNAVAILABLE") }
        assertEquals("GPS:測位待ち / VPS:UNAVAILABLE", a.diagnostics)
        gps.simulateLocation(fix(35.6811, 4.4f))
        looper.idle()
        // The expected distances match 0.0001 and 0.0002 degrees of latitude, about 11 m and 22 m.
        // An accuracy of 4.4 m shows as ±4 m.
        val near = "GPS→保存地点 約11m / GPS精度 ±4m / VPS:UNAVAILABLE"
        assertEquals(near, a.diagnostics)

        // While paused no location listener is registered, so a new fix leaves the diagnostics
        // unchanged.
        controller.pause()
        assertTrue(gps.getLocationUpdateListeners(GPS_PROVIDER).isEmpty())
        gps.simulateLocation(fix(35.6812, 6f))
        looper.idle()
        assertEquals(near, a.diagnostics)

        // Resuming registers the listener again, and the same fix now shows 22 m and ±6 m.
        controller.resume()
        gps.simulateLocation(fix(35.6812, 6f))
        looper.idle()
        assertEquals("GPS→保存地点 約22m / GPS精度 ±6m / VPS:UNAVAILABLE", a.diagnostics)

        // GPS disabled while paused is reported as soon as the activity resumes.
        controller.pause()
        gps.setProviderEnabled(GPS_PROVIDER, false)
        controller.resume()
        assertEquals("GPS:無効 / VPS:UNAVAILABLE", a.diagnostics)
    }

    private companion object {
        /**
         * A 34-character token, the same length as every token used here except the malformed
         * ones.
         */
        const val BILLBOARD = "billboardPhotoGlb_0123456789abcdef"
        /**
         * Preference key under which disclosure consent is stored.
         */
        const val CONSENT = "arcore_geospatial_notice_v1"
        const val PNG = "PHOTO AR PNG fallbackで場所を認識しています。"
        const val MODEL_LOADED = "3Dモデルを読み込みました。場所を認識しています。"
        /**
         * One frame at 60 Hz.
         */
        val FRAME: Duration = Duration.ofMillis(16)
    }
}
