// Stand-in for ARCore's Session (com.google.ar.core): no camera or native runtime, answers from Android's own state.
package com.google.ar.core

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException

class Session(context: Context) {
    internal val context: Context = context.applicationContext ?: context
    @Volatile private var current = Config()
    @Volatile private var resumed = false
    @Volatile internal var aspect = 1f
    private val camera = Camera(this)
    private val earthInstance = Earth(this)

    init {
        if (!arCoreInstalled(context)) throw UnavailableArcoreNotInstalledException()
    }

    internal val cameraState: TrackingState
        get() = if (resumed) TrackingState.TRACKING else TrackingState.PAUSED

    val config: Config
        get() = current.copy()

    val earth: Earth?
        get() = earthInstance.takeIf { current.geospatialMode == Config.GeospatialMode.ENABLED }

    fun isGeospatialModeSupported(mode: Config.GeospatialMode) = mode == Config.GeospatialMode.DISABLED ||
        LocationManager.GPS_PROVIDER in (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).allProviders

    // No depth sensor data here.
    fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED

    fun configure(config: Config) {
        current = config.copy()
    }

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    /**
     * Here close() only pauses, so the session stays usable; ARCore's close() releases the session
     * for good.
     */
    fun close() {
        resumed = false
    }

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        aspect = width.toFloat() / height.coerceAtLeast(1)
    }

    // No camera image is produced, so the texture is never written.
    fun setCameraTextureName(id: Int) = Unit

    /**
     * Always returns a frame here, even when paused, whereas ARCore's update() throws
     * SessionPausedException.
     */
    fun update() = Frame(camera)

    fun createAnchor(pose: Pose) = Anchor(pose)

    fun checkVpsAvailabilityAsync(lat: Double, lng: Double, callback: (VpsAvailability) -> Unit) {
        // There is no VPS service here.
        postToMain { callback(VpsAvailability.UNAVAILABLE) }
    }
}

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
