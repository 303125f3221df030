/*
 * Robolectric tests for BattaDelegationService acting as a Trusted Web Activity service. The
 * browser side is simulated by binding the service and calling extraCommand with a callback that
 * records every extra callback as one string. The tests check two things. Location fixes reach the
 * browser only between startLocation and stopLocation. Commands report failure when fine location
 * is missing or the command is unknown.
 */
package com.lantedor.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.customtabs.trusted.ITrustedWebActivityCallback
import android.support.customtabs.trusted.ITrustedWebActivityService
import androidx.browser.trusted.Token
import androidx.browser.trusted.TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE
import androidx.browser.trusted.TrustedWebActivityService.KEY_SUCCESS
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelegationServiceTest {
    private val app = getApplicationContext<android.app.Application>()
    /**
     * Each callback becomes one line of name, latitude, longitude, accuracy and timestamp, so a
     * whole run can be compared as one list.
     */
    private val got = mutableListOf<String>()
    private val callback = object : ITrustedWebActivityCallback.Stub() {
        override fun onExtraCallback(name: String, args: Bundle) {
            got += "$name ${args.getDouble("latitude")} ${args.getDouble("longitude")} ${args.getDouble("accuracy")} ${args.getLong("timeStamp")}"
        }
    }
    /**
     * Built on first use, so the service, signing info and stored token are all set up when a test
     * sends its first command.
     */
    private val browser by lazy {
        val intent = Intent(ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
        val service = buildService(BattaDelegationService::class.java, intent).create().get()
        // The browser's verification stores our token; two signers avoid hasSigningCertificate, which Robolectric lacks.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a"), Signature("0b"))) }
        SharedPreferencesTokenStore(service).store(Token.create(app.packageName, app.packageManager)!!)
        ITrustedWebActivityService.Stub.asInterface(service.onBind(intent))
    }

    /**
     * Sends a command with an empty argument bundle and reads one boolean from the result, using
     * KEY_SUCCESS unless another key is named.
     */
    private fun run(command: String, key: String = KEY_SUCCESS) = browser.extraCommand(command, Bundle(), callback).getBoolean(key)

    /**
     * Publishes a GPS fix at fixed coordinates. It then idles the main looper so listener
     * callbacks finish before the test continues.
     */
    private fun fix(at: Long) {
        // Both time and elapsedRealtimeNanos come from at, and the callback's timeStamp must equal
        // at.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6; longitude = 139.7; accuracy = 5f; time = at; elapsedRealtimeNanos = at * 1_000_000 }
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sendsLocationFixesToBrowserUntilStopped() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(run("startLocation"))
        fix(1234)
        assertTrue(run("stopLocation"))
        fix(9000)
        // The fix sent after stopLocation must not arrive, so exactly one line is expected.
        assertEquals(listOf("onNewLocationAvailable 35.6 139.7 5.0 1234"), got)
    }

    @Test
    fun permissionCheckAndUnhandledCommands() {
        // Before permission is granted, the permission check must report false.
        assertFalse(run("checkAndroidLocationPermission", "locationPermission"))
        // Both commands must report failure. || skips the unknown command when startLocation
        // succeeds, but in that case the assertion fails anyway.
        assertFalse(run("startLocation") || run("unknown"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(run("checkAndroidLocationPermission", "locationPermission"))
    }
}
