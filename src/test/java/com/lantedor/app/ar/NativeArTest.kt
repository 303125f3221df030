/*
 * Checks NativeArApi against a NativeArApiServer on a free local port that serves the arapi test
 * resources. It checks that a memory session parses field for field and that an unknown token
 * fails with the HTTP status in the message. It also checks that a photo session's GLB parses and
 * which backend ArRendererBackendSelector picks for photo and model sessions.
 */
package com.lantedor.app.ar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shopapi.NativeArApiServer
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NativeArTest {
    private val server = NativeArApiServer.start(0, File(javaClass.getResource("/arapi")!!.toURI()))
    /**
     * Setting the shared baseUrl as a side effect of this initializer points every NativeArApi
     * call in the tests at this server.
     */
    private val base = "http://127.0.0.1:${server.address.port}".also { NativeArApi.baseUrl = it }

    @After fun stop() = server.stop(0)

    @Test fun fetchSession() {
        val png = "$base/assets/photo.png"
        // Both expected items share these values except uid, display distance and angle, which the
        // copy below changes to order-4b, 3 m and 90°.
        val item = NativeArMemoryItem("order-4a", null, png, "billboard", 1.2f, 2f, 0f)
        assertEquals(
            NativeArSession("order-4", "memory", true, "/ar_viewer.html?order=order-1", null, png, "billboard", 35.681, 139.767, 10.0, 15.0, 100.0, 5.0, 0.0, 1.6f, 3f, listOf(item, item.copy(orderUid = "order-4b", localDisplayDistanceM = 3f, angleDeg = 90f))),
            NativeArApi.fetchSession("memoryTwoItems_0123456789abcdef012"),
        )
        // An unknown token surfaces as an IOException whose message carries the status code.
        assertEquals("HTTP 404", assertThrows(IOException::class.java) { NativeArApi.fetchSession("unknownToken_0123456789abcdef0123") }.message)
    }

    @Test fun photoGlbAndBackend() {
        val photo = NativeArApi.fetchSession("billboardPhotoGlb_0123456789abcdef")
        val glb = PhotoGlbParser.parse(NativeArApi.fetchGlb(photo.glbUrl!!))
        assertEquals(listOf(8, 4, 12, 6), listOf(glb.textureBitmap.width, glb.textureBitmap.height, glb.positions.size, glb.indices.size))
        val model = NativeArApi.fetchSession("modelGlbSession_0123456789abcdef01")
        // The photo session gets LEGACY_GL even with true. The model session gets
        // SCENEVIEW_FILAMENT only when the second argument is true.
        assertEquals(ArRendererBackend.LEGACY_GL, ArRendererBackendSelector.select(photo, true))
        assertEquals(ArRendererBackend.SCENEVIEW_FILAMENT, ArRendererBackendSelector.select(model, true))
        assertEquals(ArRendererBackend.LEGACY_GL, ArRendererBackendSelector.select(model, false))
    }
}
