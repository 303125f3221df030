package com.lantedor.app.ar

import android.Manifest.permission.*
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shopapi.NativeArApiServer
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NativeArTest {
    private val server = NativeArApiServer.start(0, File(javaClass.getResource("/arapi")!!.toURI()))
    private val base = "http://127.0.0.1:${server.address.port}".also { NativeArApi.baseUrl = it }

    @After fun stop() = server.stop(0)

    @Test fun fetchSession() {
        val png = "$base/assets/photo.png"
        val item = NativeArMemoryItem("order-4a", null, png, "billboard", 1.2f, 2f, 0f)
        assertEquals(
            NativeArSession("order-4", "memory", true, "/ar_viewer.html?order=order-1", null, png, "billboard", 35.681, 139.767, 10.0, 15.0, 100.0, 5.0, 0.0, 1.6f, 3f, listOf(item, item.copy(orderUid = "order-4b", localDisplayDistanceM = 3f, angleDeg = 90f))),
            NativeArApi.fetchSession("memoryTwoItems_0123456789abcdef012"),
        )
        assertEquals("HTTP 404", assertThrows(IOException::class.java) { NativeArApi.fetchSession("unknownToken_0123456789abcdef0123") }.message)
    }

    @Test fun photoGlbBitmapCapAndBackend() {
        val photo = NativeArApi.fetchSession("billboardPhotoGlb_0123456789abcdef")
        val glb = PhotoGlbParser.parse(NativeArApi.fetchGlb(photo.glbUrl!!))
        assertEquals(listOf(8, 4, 12, 6), listOf(glb.textureBitmap.width, glb.textureBitmap.height, glb.positions.size, glb.indices.size))
        val png = NativeArApi.fetchBitmap(photo.transparentPngUrl, 1280)
        assertEquals(listOf(1280, 640), listOf(png.width, png.height))
        val model = NativeArApi.fetchSession("modelGlbSession_0123456789abcdef01")
        assertEquals(ArRendererBackend.LEGACY_GL, ArRendererBackendSelector.select(photo, true))
        assertEquals(ArRendererBackend.SCENEVIEW_FILAMENT, ArRendererBackendSelector.select(model, true))
        assertEquals(ArRendererBackend.LEGACY_GL, ArRendererBackendSelector.select(model, false))
    }

    @Test fun brokenGlbFallsBackToPng() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("batta_native_ar", 0).edit().putBoolean("arcore_geospatial_notice_v1", true).commit()
        shadowOf(app).grantPermissions(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        val c = Robolectric.buildActivity(GeoArActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("lantedor://ar?token=brokenPhotoGlb_0123456789abcdef012"))).setup()
        val status = (c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        // Loads run on the activity's executor and report back through the main looper.
        repeat(250) { if (!status.text.startsWith("PHOTO")) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("PHOTO AR PNG fallbackで場所を認識しています。", status.text.toString())
        c.pause().stop().destroy()
    }
}
