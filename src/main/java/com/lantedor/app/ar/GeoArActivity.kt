/*
 * Runs a geospatial AR view opened from a link carrying a token. After a one-time disclosure and
 * camera and location permissions, it creates an ARCore session in geospatial mode and fetches the
 * session manifest on a background executor. It then renders the manifest either through a Compose
 * SceneView scene or through a GLSurfaceView renderer. Control runs onCreate, disclosure,
 * permissions, createSessionAndLoad, loadContentOnce, the memory chooser, then
 * routeSelectedManifest; a fatal SceneView error rebuilds the legacy UI and replays the already
 * fetched manifest. The lifecycle callbacks share the flags and session fields with these steps,
 * and any unrecoverable failure hands off to a web page through finishWithWeb.
 */
package com.lantedor.app.ar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Surface
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class GeoArActivity : AppCompatActivity() {
    /**
     * Runs manifest, GLB and bitmap fetches one at a time off the main thread; onDestroy shuts it
     * down, so tasks submitted afterwards are rejected.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set only when the link's token query parameter is 32 to 128 characters of letters, digits,
     * underscore or hyphen.
     */
    private var launchToken: String? = null
    /**
     * Passed negated to requestInstall, so the user install prompt is requested only on the first
     * attempt; onResume uses it to retry session creation after the install flow returns.
     */
    private var installRequested = false
    /**
     * Guards loadContentOnce; the SceneView fallback resets it so the manifest is routed a second
     * time.
     */
    private var contentLoaded = false
    /**
     * True while the Compose scene owns the camera; createSessionAndLoad refuses to run and
     * onResume/onPause leave arSession and the GL surface alone.
     */
    private var sceneViewActive = false
    /**
     * Once a SceneView attempt has failed, its negation is passed as the backend selector's second
     * argument on every later routing.
     */
    private var sceneViewFailed = false
    private var arSession: Session? = null
    /**
     * Manifest whose coordinates feed the GPS diagnostics; when non-null, onResume restarts GPS
     * updates.
     */
    private var diagnosticManifest: NativeArSession? = null
    private var gpsDiagnostic = "GPS:測位待ち"
    private var vpsDiagnostic = "VPS:確認中"
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Compare-and-set lets only the first fatal report of a SceneView attempt run the fallback,
     * even if several reports arrive; each attempt resets it.
     */
    private val sceneViewFallbackTriggered = AtomicBoolean(false)
    /**
     * Handed from fallbackFromSceneView to the next loadContentOnce and cleared on use, so that
     * load skips the network fetch while later loads fetch again.
     */
    private var forcedLegacyManifest: NativeArSession? = null

    /**
     * These four are reassigned each time the content view is rebuilt; callbacks check
     * isInitialized because finishWithWeb can run from onCreate before setupLegacyUi.
     */
    private lateinit var renderer: GeoArRenderer
    private lateinit var surface: GLSurfaceView
    private lateinit var status: TextView
    private lateinit var diagnostics: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A token such as "abc" (3 characters) fails the pattern, leaves the field null and sends
        // the user to the web page.
        launchToken = intent?.data?.getQueryParameter("token")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{32,128}")) }
        if (launchToken == null) {
            finishWithWeb("AR起動情報がありません。")
            return
        }
        // The UI must exist before the disclosure, because createSessionAndLoad writes to status
        // and hands the session to the renderer.
        setupLegacyUi()
        ensureDisclosureThenStart()
    }

    private fun createStatusText(initial: String): TextView = TextView(this).apply {
        text = initial
        setTextColor(0xffffffff.toInt())
        setBackgroundColor(0x99000000.toInt())
        textSize = 14f
        setPadding(28, 20, 28, 20)
    }

    private fun createDiagnosticsText() = TextView(this).apply {
        text = "$gpsDiagnostic / $vpsDiagnostic"
        setTextColor(0xffffffff.toInt())
        setBackgroundColor(0x99000000.toInt())
        textSize = 13f
        setPadding(28, 18, 28, 18)
    }

    private fun setupLegacyUi() {
        // The renderer reads the current display rotation, falling back to ROTATION_0 when no
        // display is attached, and its status messages are posted to the UI thread.
        renderer = GeoArRenderer({ display?.rotation ?: Surface.ROTATION_0 }, { message -> runOnUiThread { if (::status.isInitialized) status.text = message } })
        surface = GLSurfaceView(this).apply {
            setEGLContextClientVersion(3)
            // Keeps the GL context across onPause so GPU resources survive pausing.
            preserveEGLContextOnPause = true
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        status = createStatusText("高精度ARを準備しています…")
        diagnostics = createDiagnosticsText()
        setContentView(FrameLayout(this).apply {
            addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP))
            addView(diagnostics, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
        })
    }

    private fun ensureDisclosureThenStart() {
        // Consent is stored in private preferences, so after it is accepted once the dialog is
        // skipped on later launches.
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(CONSENT_KEY, false)) {
            ensurePermissionsAndStart()
            return
        }
        // Not cancelable: the only ways out are the web fallback or accepting, which stores
        // consent and continues.
        AlertDialog.Builder(this)
            .setTitle("高精度ARについて")
            .setMessage("この表示ではGoogle Play開発者サービス（AR）/ ARCore Geospatialを使用し、カメラ・正確な位置情報・端末の姿勢情報を使ってARの位置を合わせます。詳しくはサンプル商店のARサービス特則とプライバシーポリシーをご確認ください。")
            .setNegativeButton("Web ARを使う") { _, _ -> finishWithWeb(null) }
            .setPositiveButton("利用する") { _, _ ->
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(CONSENT_KEY, true).apply()
                ensurePermissionsAndStart()
            }
            .setCancelable(false)
            .show()
    }

    private fun ensurePermissionsAndStart() {
        val hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasCamera && hasCoarse && hasFine) {
            createSessionAndLoad()
            return
        }
        val permissions = mutableListOf<String>()
        if (!hasCamera) permissions += Manifest.permission.CAMERA
        // Coarse and fine location are requested together when either is missing; distinct()
        // guards the array against repeated entries.
        if (!hasCoarse || !hasFine) {
            permissions += Manifest.permission.ACCESS_COARSE_LOCATION
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }
        ActivityCompat.requestPermissions(this, permissions.distinct().toTypedArray(), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST) return
        // Re-reads the real permission state instead of grantResults, and only camera and fine
        // location are required to continue.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (granted) createSessionAndLoad() else finishWithWeb("高精度ARにはカメラと正確な位置情報が必要です。")
    }

    private fun createSessionAndLoad() {
        // Several paths call this (permission result, onResume, fallback), so an active scene or
        // an existing session ends it early.
        if (sceneViewActive || arSession != null) return
        try {
            // INSTALL_REQUESTED means the install flow is taking over; this returns and onResume
            // calls back in once installRequested is set.
            when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    status.text = "Google Play開発者サービス（AR）を準備しています…"
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }
            val newSession = Session(this)
            // The session is closed before leaving so it does not hold the camera while the web
            // page opens.
            if (!newSession.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                newSession.close()
                finishWithWeb("この端末では高精度Geospatial ARを利用できません。Web ARを開きます。")
                return
            }
            val config = newSession.config
            config.geospatialMode = Config.GeospatialMode.ENABLED
            config.focusMode = Config.FocusMode.AUTO
            // Depth is optional; unsupported devices keep the default depth mode.
            if (newSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                config.depthMode = Config.DepthMode.AUTOMATIC
            }
            newSession.configure(config)
            // Stored before resume so the lifecycle callbacks can pause it, and handed to the
            // renderer before the GL surface starts drawing.
            arSession = newSession
            renderer.setSession(newSession)
            newSession.resume()
            surface.onResume()
            loadContentOnce()
        } catch (exc: UnavailableException) {
            finishWithWeb("ARCoreを開始できませんでした: ${exc.javaClass.simpleName}")
        } catch (exc: Exception) {
            finishWithWeb("高精度ARを開始できませんでした: ${exc.javaClass.simpleName}")
        }
    }

    private fun loadContentOnce() {
        if (contentLoaded) return
        // Set before the token check, so a repeated call does nothing even when the token is
        // missing.
        contentLoaded = true
        val token = launchToken ?: return
        executor.execute {
            try {
                val forcedLegacy = forcedLegacyManifest
                if (forcedLegacy != null) forcedLegacyManifest = null
                val manifest = forcedLegacy ?: NativeArApi.fetchSession(token)
                // Non-geospatial manifests go to the web page named by the manifest instead of the
                // default path.
                if (!manifest.usesGeospatial) {
                    runOnUiThread { finishWithWeb("normal ARはWeb ARで開きます。", manifest.webFallbackUrl) }
                    return@execute
                }
                // A manifest replayed after a SceneView failure loads straight into the legacy
                // renderer on this thread, skipping the chooser and backend selection.
                if (forcedLegacy != null) {
                    loadLegacyContent(manifest)
                } else {
                    runOnUiThread { chooseMemorySceneAndLoad(manifest) }
                }
            } catch (exc: Exception) {
                runOnUiThread { finishWithWeb("ARデータを読み込めませんでした: ${exc.message}") }
            }
        }
    }

    private fun chooseMemorySceneAndLoad(manifest: NativeArSession) {
        val items = manifest.memorySceneItems
        // Only memory experiences with two or more items get the chooser; for example one item is
        // cleared, so loadLegacyContent loads the manifest's top-level asset at 2048.
        if (manifest.experienceType != "memory" || items.size <= 1) {
            routeSelectedManifest(manifest.copy(memorySceneItems = emptyList()))
            return
        }
        status.text = "この場所には${items.size}枚の思い出があります。"
        AlertDialog.Builder(this)
            .setTitle("この場所の思い出")
            .setMessage("表示する思い出を選んでください。")
            .setNegativeButton("この1枚だけ見る") { _, _ ->
                // Single-photo view drops the other memory scene items
                routeSelectedManifest(manifest.copy(memorySceneItems = emptyList()))
            }
            .setPositiveButton("${items.size}枚まとめて見る") { _, _ ->
                routeSelectedManifest(manifest)
            }
            .setCancelable(false)
            .show()
    }

    private fun routeSelectedManifest(manifest: NativeArSession) {
        // SceneView is tried only when the selector picks it; every other result loads the legacy
        // renderables.
        if (ArRendererBackendSelector.select(manifest, !sceneViewFailed) == ArRendererBackend.SCENEVIEW_FILAMENT) {
            startSceneView(manifest)
            return
        }
        status.text = "ARデータを読み込んでいます…"
        // Loading is fetch-heavy, so it runs on the executor rather than the UI thread.
        executor.execute { loadLegacyContent(manifest) }
    }

    private fun loadLegacyContent(manifest: NativeArSession) {
        try {
            // Each memory item is capped at 1280 pixels per side, a single asset at 2048; three
            // items give three renderables.
            val renderables = if (manifest.memorySceneItems.isNotEmpty()) {
                manifest.memorySceneItems.map { loadRenderable(it.glbUrl, it.transparentPngUrl, it.assetKind, 1280) }
            } else {
                listOf(loadRenderable(manifest.glbUrl, manifest.transparentPngUrl, manifest.assetKind, 2048))
            }
            renderer.setManifest(manifest, renderables)
            // For example three renderables with two GLBs report two GLB loads and one PNG
            // fallback.
            val glbCount = renderables.count { it.usesGlb }
            val fallbackCount = renderables.size - glbCount
            runOnUiThread { startDiagnostics(manifest) }
            runOnUiThread { status.text = if (glbCount > 0) "PHOTO AR GLBを${glbCount}件読み込みました。場所を認識しています。" + if (fallbackCount > 0) " PNG fallback ${fallbackCount}件。" else "" else "PHOTO AR PNG fallbackで場所を認識しています。" }
        } catch (exc: Exception) {
            runOnUiThread { finishWithWeb("ARデータを読み込めませんでした: ${exc.message}") }
        }
    }

    private fun startSceneView(manifest: NativeArSession) {
        // A second start while a scene runs, or a start on a finishing activity, is ignored.
        if (sceneViewActive || isFinishing || isDestroyed) return
        try {
            // The legacy pipeline is torn down in order (GPS, GL surface, session pause, anchor,
            // close) so the camera is free before the scene opens its own session.
            stopGpsDiagnostics()
            runCatching { surface.onPause() }
            runCatching { arSession?.pause() }
            if (::renderer.isInitialized) {
                renderer.releaseAnchor()
                renderer.setSession(null)
            }
            arSession?.let { oldSession -> runCatching { oldSession.close() } }
            arSession = null
            // Re-armed so the first fatal report of this attempt can trigger the fallback.
            sceneViewFallbackTriggered.set(false)
            sceneViewActive = true
            // Set before startGpsDiagnostics at the end so it has coordinates to measure against.
            diagnosticManifest = manifest
            gpsDiagnostic = "GPS:測位待ち"
            vpsDiagnostic = "VPS:確認中"
            val scene = ComposeView(this).apply {
                // Disposed as soon as a fallback replaces the content view, so its AR session
                // lets go of the camera before the legacy session opens.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent {
                    SceneViewGeoArContent(
                        manifest = manifest,
                        onStatus = { message -> runOnUiThread { if (::status.isInitialized) status.text = message } },
                        onVpsStatus = { value -> vpsDiagnostic = value; runOnUiThread { renderDiagnostics() } },
                        onFatal = { reason -> runOnUiThread { fallbackFromSceneView(manifest, reason) } }
                    )
                }
            }
            // New status and diagnostics views replace the old ones, which leave the screen with
            // the old content view.
            status = createStatusText("SceneView / Filamentで3D ARを準備しています…")
            diagnostics = createDiagnosticsText()
            setContentView(FrameLayout(this).apply {
                addView(scene, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP))
                addView(diagnostics, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
            })
            startGpsDiagnostics()
        } catch (exc: Exception) {
            // Setup failures take the same fallback path as runtime fatal reports.
            fallbackFromSceneView(manifest, "SceneView初期化失敗: ${exc.javaClass.simpleName}")
        }
    }

    private fun fallbackFromSceneView(manifest: NativeArSession, reason: String) {
        // Returns when this attempt has already fallen back or the activity is going away.
        if (!sceneViewFallbackTriggered.compareAndSet(false, true) || isFinishing || isDestroyed) return
        sceneViewActive = false
        sceneViewFailed = true
        stopGpsDiagnostics()
        diagnosticManifest = null
        // Replacing the content view detaches the ComposeView, disposing the scene before
        // createSessionAndLoad opens the legacy session.
        setupLegacyUi()
        status.text = "$reason PNG/PHOTO AR fallbackへ切り替えます。"
        // Clearing contentLoaded and storing the manifest makes createSessionAndLoad replay it
        // into the legacy renderer without a new fetch.
        contentLoaded = false
        forcedLegacyManifest = manifest
        createSessionAndLoad()
    }

    private fun loadRenderable(glbUrl: String?, pngUrl: String?, assetKind: String, fallbackMaxSide: Int): NativeArRenderable {
        // Only billboard assets with a non-blank GLB URL try the GLB; other kinds, and a failed
        // GLB, load the PNG capped at fallbackMaxSide.
        if (assetKind == "billboard" && !glbUrl.isNullOrBlank()) {
            try {
                // The return inside also leaves loadRenderable with the parsed asset and its
                // texture bitmap.
                PhotoGlbParser.parse(NativeArApi.fetchGlb(glbUrl)).also { asset ->
                    return NativeArRenderable(asset.textureBitmap, asset)
                }
            } catch (exc: Exception) {
                val fallback = NativeArApi.fetchBitmap(pngUrl, fallbackMaxSide)
                // The PNG renderable keeps the GLB error's class name and message as its third
                // argument.
                return NativeArRenderable(fallback, null, "${exc.javaClass.simpleName}: ${exc.message ?: "GLB load failed"}")
            }
        }
        val bitmap = NativeArApi.fetchBitmap(pngUrl, fallbackMaxSide)
        return NativeArRenderable(bitmap, null)
    }

    private fun startDiagnostics(manifest: NativeArSession) {
        diagnosticManifest = manifest
        // Without both coordinates neither the VPS check nor GPS updates start.
        val lat = manifest.latitude ?: return
        val lng = manifest.longitude ?: return
        vpsDiagnostic = "VPS:確認中"
        renderDiagnostics()
        try {
            // The availability result arrives asynchronously and its enum name is shown after the
            // prefix.
            arSession?.checkVpsAvailabilityAsync(lat, lng) { result ->
                vpsDiagnostic = "VPS:${result.name}"
                renderDiagnostics()
            }
        } catch (exc: Exception) {
            vpsDiagnostic = "VPS:${exc.javaClass.simpleName}"
            renderDiagnostics()
        }
        startGpsDiagnostics()
    }

    private fun startGpsDiagnostics() {
        val manifest = diagnosticManifest ?: return
        val lat = manifest.latitude ?: return
        val lng = manifest.longitude ?: return
        // Without fine location permission GPS diagnostics stay at their current text.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Removes any earlier listener so only one is registered at a time.
        stopGpsDiagnostics()
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        locationManager = manager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsDiagnostic = "GPS:無効"
            renderDiagnostics()
            return
        }
        val listener = LocationListener { location ->
            val distance = FloatArray(1)
            // Distance from the fix to the manifest's point, rounded: 12.6 m shows as 13 m, with
            // accuracy rounded the same way.
            Location.distanceBetween(location.latitude, location.longitude, lat, lng, distance)
            gpsDiagnostic = "GPS→保存地点 約${Math.round(distance[0])}m / GPS精度 ±${Math.round(location.accuracy)}m"
            runOnUiThread { renderDiagnostics() }
        }
        locationListener = listener
        try {
            // Asks for a GPS update every 1000 ms with no minimum movement.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        } catch (exc: Exception) {
            gpsDiagnostic = "GPS:${exc.javaClass.simpleName}"
            renderDiagnostics()
        }
    }

    private fun stopGpsDiagnostics() {
        val manager = locationManager ?: return
        // The manager stays cached; only the listener is dropped, which also makes repeated calls
        // do nothing.
        val listener = locationListener ?: return
        runCatching { manager.removeUpdates(listener) }
        locationListener = null
    }

    private fun renderDiagnostics() {
        if (::diagnostics.isInitialized) diagnostics.text = "$gpsDiagnostic / $vpsDiagnostic"
    }

    override fun onResume() {
        super.onResume()
        // Covers the return from the ARCore install flow, when no session was created yet.
        if (installRequested && arSession == null && !sceneViewActive) createSessionAndLoad()
        // Resume errors are swallowed so a failed resume does not crash the activity; the scene
        // handles its own session.
        runCatching {
            if (!sceneViewActive) {
                arSession?.resume()
                if (::surface.isInitialized) surface.onResume()
            }
            if (diagnosticManifest != null) startGpsDiagnostics()
        }
    }

    override fun onPause() {
        // GPS updates stop on every pause; the legacy session and surface pause only when
        // SceneView is not in charge.
        stopGpsDiagnostics()
        if (!sceneViewActive) {
            if (::surface.isInitialized) surface.onPause()
            runCatching { arSession?.pause() }
        }
        super.onPause()
    }

    override fun onDestroy() {
        stopGpsDiagnostics()
        if (::renderer.isInitialized) {
            renderer.releaseAnchor()
            renderer.setSession(null)
        }
        val closing = arSession
        arSession = null
        // shutdownNow interrupts a running fetch and drops queued tasks before the session is
        // closed.
        executor.shutdownNow()
        closing?.let {
            // Closing runs on its own thread so onDestroy does not wait for the session to close.
            Thread { runCatching { it.close() } }.start()
        }
        super.onDestroy()
    }

    private fun finishWithWeb(message: String?, path: String = "/ar_conversion.html") {
        if (!message.isNullOrBlank() && ::status.isInitialized) status.text = message
        // Only same-site paths are opened
        val safePath = if (path.startsWith("/")) path else "/ar_conversion.html"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example$safePath")))
        finish()
    }

    companion object {
        private const val PREFS = "batta_native_ar"
        private const val CONSENT_KEY = "arcore_geospatial_notice_v1"
        /**
         * Matched in onRequestPermissionsResult to ignore results from other requests.
         */
        private const val PERMISSION_REQUEST = 2001
    }
}
