/*
 * Draws a bitmap as an upright quad at an anchor, turned toward the camera, through its own
 * TexturedDraw. createOnGlThread must run in the current GL context before draw, and the bitmap
 * may be replaced from another thread at any time.
 */
package com.lantedor.app.ar

import android.graphics.Bitmap
import com.google.ar.core.Anchor
import com.google.ar.core.Camera

class BillboardRenderer {
    @Volatile var bitmap: Bitmap? = null
    private val gl = TexturedDraw()

    fun createOnGlThread() = gl.create()

    fun draw(anchor: Anchor, camera: Camera, heightM: Float) {
        val b = bitmap ?: return
        // Width follows the bitmap's aspect ratio: a 1000x500 bitmap at heightM 1.5 gives a quad 3
        // m wide. There is no lift, and the 4 vertices are drawn as a strip without indices.
        gl.draw(b, anchor, camera, heightM * b.width / b.height, heightM, 0f, QUAD, UVS, null, 4)
    }

    private companion object {
        // A unit quad standing on its bottom edge; the top row of the bitmap is texture row 0.
        val QUAD = floatBuffer(floatArrayOf(-0.5f, 0f, 0f, 0.5f, 0f, 0f, -0.5f, 1f, 0f, 0.5f, 1f, 0f))
        val UVS = floatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))
    }
}
