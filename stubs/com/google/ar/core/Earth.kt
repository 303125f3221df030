// Stand-in for ARCore's Earth and GeospatialPose (com.google.ar.core): geospatial answers from the last GPS fix.
package com.google.ar.core

import android.content.Context
import android.location.Location
import android.location.LocationManager
import kotlin.math.cos

class GeospatialPose(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val horizontalAccuracy: Double,
    val orientationYawAccuracy: Double
)

class Earth internal constructor(private val session: Session) {
    val trackingState: TrackingState
        get() = if (lastFix() != null) TrackingState.TRACKING else TrackingState.PAUSED

    // Without a fix the accuracies are unknown (NaN).
    val cameraGeospatialPose: GeospatialPose
        get() = lastFix()?.let {
            GeospatialPose(it.latitude, it.longitude, it.altitude, it.accuracy.toDouble(), it.bearingAccuracyDegrees.toDouble())
        } ?: GeospatialPose(0.0, 0.0, 0.0, Double.NaN, Double.NaN)

    /**
     * Here the anchor is made at once from the last GPS fix, and the callback is posted to the
     * main looper. ARCore's version returns a ResolveAnchorOnTerrainFuture and places the anchor
     * on real terrain data.
     */
    fun resolveAnchorOnTerrainAsync(
        lat: Double,
        lng: Double,
        altitudeAboveTerrain: Double,
        qx: Float,
        qy: Float,
        qz: Float,
        qw: Float,
        callback: (Anchor?, Anchor.TerrainAnchorState) -> Unit
    ) {
        val fix = lastFix()
        if (fix == null) {
            postToMain { callback(null, Anchor.TerrainAnchorState.ERROR_INTERNAL) }
            return
        }
        // Equirectangular offset from the fix: x east, z south, in metres.
        val north = Math.toRadians(lat - fix.latitude) * EARTH_RADIUS_M
        val east = Math.toRadians(lng - fix.longitude) * EARTH_RADIUS_M * cos(Math.toRadians(fix.latitude))
        // The camera is taken to be 1.4 m above the terrain.
        val pose = Pose(
            floatArrayOf(east.toFloat(), (altitudeAboveTerrain - 1.4).toFloat(), -north.toFloat()),
            floatArrayOf(qx, qy, qz, qw)
        )
        val anchor = session.createAnchor(pose)
        postToMain { callback(anchor, Anchor.TerrainAnchorState.SUCCESS) }
    }

    private fun lastFix(): Location? = try {
        (session.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        null
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_378_137.0
    }
}
