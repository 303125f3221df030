// Stand-in for androidbrowserhelper's location delegation (its locationdelegation artifact is not
// served): answers the browser's location commands from Android's LocationManager.
package com.google.androidbrowserhelper.locationdelegation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService.KEY_SUCCESS
import androidx.core.content.ContextCompat
import com.google.androidbrowserhelper.trusted.ExtraCommandHandler

class LocationDelegationExtraCommandHandler : ExtraCommandHandler {
    private var listener: LocationListener? = null

    override fun handleExtraCommand(context: Context, commandName: String, args: Bundle, callback: TrustedWebActivityCallbackRemote?): Bundle {
        val result = Bundle()
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only "checkAndroidLocationPermission", "startLocation" and "stopLocation" are answered
        // in this stub, while the library's handler also handles
        // "requestAndroidLocationPermission"; here that command returns a bundle without
        // KEY_SUCCESS.
        when (commandName) {
            "checkAndroidLocationPermission" -> result.putBoolean("locationPermission", granted)
            "startLocation" -> {
                if (!granted || callback == null) return result
                stop(manager)
                val newListener = LocationListener { location ->
                    val fix = Bundle().apply {
                        putDouble("latitude", location.latitude)
                        putDouble("longitude", location.longitude)
                        putDouble("accuracy", location.accuracy.toDouble())
                        putLong("timeStamp", location.time)
                    }
                    // A browser that went away only ends the updates it asked for.
                    try {
                        callback.runExtraCallback("onNewLocationAvailable", fix)
                    } catch (e: Exception) {
                        Log.w("LocationDelegation", "location callback failed", e)
                        stop(manager)
                    }
                }
                listener = newListener
                // GPS and the one-second interval are fixed and args is never read, so the
                // enableHighAccuracy flag that the library's handler reads on startLocation has no
                // effect here.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, newListener, Looper.getMainLooper())
            }
            "stopLocation" -> stop(manager)
            else -> return result
        }
        result.putBoolean(KEY_SUCCESS, true)
        return result
    }

    private fun stop(manager: LocationManager) {
        listener?.let(manager::removeUpdates)
        listener = null
    }
}
