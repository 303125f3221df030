/*
 * Paints the ARCore camera image as a full-screen background. createOnGlThread makes the external
 * OES texture, exposed through textureId, and a pass-through shader program. Each draw then asks
 * the frame which texture coordinates match the four screen corners and paints them with depth
 * testing and depth writes turned off, so anything drawn afterwards lies on top of the camera
 * image.
 */
package com.lantedor.app.ar

import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame

class CameraBackgroundRenderer {
    /**
     * Zero until createOnGlThread runs, and set only there.
     */
    var textureId = 0
        private set
    private var program = 0
    /**
     * Screen corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private val ndcQuad = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Starts as zeros and is overwritten in place by every draw.
     */
    private val texCoords = floatBuffer(FloatArray(8))

    fun createOnGlThread() {
        textureId = glTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        program = glProgram(
            "attribute vec4 a_Pos; attribute vec2 a_Uv; varying vec2 v_Uv;\nvoid main() { gl_Position = a_Pos; v_Uv = a_Uv; }",
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float; uniform samplerExternalOES u_Tex; varying vec2 v_Uv;\nvoid main() { gl_FragColor = texture2D(u_Tex, v_Uv); }",
        )
    }

    fun draw(frame: Frame) {
        // The camera image is rotated and cropped to the display, so its coordinates come from the frame.
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, ndcQuad, Coordinates2d.TEXTURE_NORMALIZED, texCoords)
        // The background must neither hide nor depth-clip the content drawn after it. Both
        // settings are restored at the end, so later draws see depth testing and writes on again.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glEnableVertexAttribArray(1)
        // Indices 0 and 1 are the locations glProgram binds to a_Pos and a_Uv before linking.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, ndcQuad)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 0, texCoords)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glDisableVertexAttribArray(0)
        GLES30.glDisableVertexAttribArray(1)
        GLES30.glDepthMask(true)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }
}
