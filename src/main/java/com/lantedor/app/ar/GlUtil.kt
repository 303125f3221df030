/*
 * Shared OpenGL ES helpers for the AR renderers. They provide direct native-order buffers for
 * vertex data, program and texture creation, and TexturedDraw. TexturedDraw owns one textured
 * program and one texture and draws any mesh at an ARCore anchor, turned about the vertical axis
 * to face the camera. Every function that makes GL calls needs the thread that holds the GL
 * context. Each TexturedDraw's create must run in the current context before its draw.
 */
package com.lantedor.app.ar

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.math.atan2

/**
 * GL reads vertex data from native memory, so the buffer is direct and in native byte order, at 4
 * bytes per float. The position is reset to 0 after the put so that GL reads from the first value.
 */
internal fun floatBuffer(values: FloatArray): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }

/**
 * Same layout as floatBuffer, holding 32-bit values for glDrawElements with GL_UNSIGNED_INT.
 */
internal fun intBuffer(values: IntArray): IntBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer().apply { put(values); position(0) }

// Every program takes its position at attribute 0 and its texture coordinate at attribute 1.
internal fun glProgram(vertex: String, fragment: String): Int {
    val program = GLES30.glCreateProgram()
    // A shader deleted while still attached is only marked for deletion, so it lives on as part of
    // the program.
    for ((type, source) in listOf(GLES30.GL_VERTEX_SHADER to vertex, GLES30.GL_FRAGMENT_SHADER to fragment)) {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        GLES30.glAttachShader(program, shader)
        GLES30.glDeleteShader(shader)
    }
    // Attribute bindings take effect only at link time, so they must come before glLinkProgram.
    GLES30.glBindAttribLocation(program, 0, "a_Pos")
    GLES30.glBindAttribLocation(program, 1, "a_Uv")
    GLES30.glLinkProgram(program)
    val linked = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0)
    // A failed link is logged with the info log, but no exception is thrown and the program id is
    // still returned.
    if (linked[0] == 0) Log.e("GlUtil", "Program link failed: ${GLES30.glGetProgramInfoLog(program)}")
    return program
}

/**
 * Creates a texture, leaves it bound to target, and sets linear filtering with no mipmaps and edge
 * clamping. These settings suit both the external camera texture and bitmaps of any size.
 */
internal fun glTexture(target: Int): Int {
    val id = IntArray(1)
    GLES30.glGenTextures(1, id, 0)
    GLES30.glBindTexture(target, id[0])
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    return id[0]
}

/** The GL state BillboardRenderer and PhotoGlbRenderer share: a textured program that faces the camera. */
internal class TexturedDraw {
    private var program = 0
    private var texture = 0
    /**
     * Bitmap last sent to the texture, compared by reference. The same object is not uploaded
     * again every frame, while a new bitmap object triggers one upload.
     */
    private var uploaded: Bitmap? = null
    /**
     * Scratch matrices are reused by every draw so no arrays are allocated per frame, which means
     * one instance must not draw from two threads at once.
     */
    private val anchorM = FloatArray(16)
    private val model = FloatArray(16)
    private val view = FloatArray(16)
    private val projection = FloatArray(16)
    private val viewModel = FloatArray(16)
    private val mvp = FloatArray(16)

    fun create() {
        // Fragments with alpha under 0.01 are discarded, so fully transparent parts of a photo
        // write no depth and do not hide content drawn later.
        program = glProgram(
            "uniform mat4 u_Mvp; attribute vec4 a_Pos; attribute vec2 a_Uv; varying vec2 v_Uv;\n" +
                "void main() { gl_Position = u_Mvp * a_Pos; v_Uv = a_Uv; }",
            "precision mediump float; uniform sampler2D u_Tex; varying vec2 v_Uv;\n" +
                "void main() { vec4 c = texture2D(u_Tex, v_Uv); if (c.a < 0.01) discard; gl_FragColor = c; }",
        )
        texture = glTexture(GLES30.GL_TEXTURE_2D)
        // A new GL context has an empty texture, so the bitmap is uploaded again.
        uploaded = null
    }

    /** Draws the mesh scaled by (sx, sy), lifted by dy, at the anchor and turned toward the camera about the vertical axis. */
    fun draw(bitmap: Bitmap, anchor: Anchor, camera: Camera, sx: Float, sy: Float, dy: Float, positions: FloatBuffer, uvs: FloatBuffer, indices: IntBuffer?, count: Int) {
        // Texture unit 0 is the sampler's default unit, so u_Tex never needs to be set.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        if (uploaded !== bitmap) {
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
            uploaded = bitmap
        }
        // Only the anchor's translation is used, read from the column-major elements 12, 13 and
        // 14. The anchor's rotation is ignored.
        anchor.pose.toMatrix(anchorM, 0)
        // Yaw is atan2(dx, dz) from the anchor to the camera in the horizontal plane, so the
        // mesh's +Z side faces the camera. For example, a camera 1 m along +X gives 90 degrees.
        // Height differences are ignored, so the mesh always stays upright.
        val yaw = Math.toDegrees(atan2((camera.pose.tx() - anchorM[12]).toDouble(), (camera.pose.tz() - anchorM[14]).toDouble())).toFloat()
        Matrix.setIdentityM(model, 0)
        // Translate, then rotate, then scale: vertices are scaled first, turned about Y, then
        // moved. Because of this order, dy is in world metres and is not scaled.
        Matrix.translateM(model, 0, anchorM[12], anchorM[13] + dy, anchorM[14])
        Matrix.rotateM(model, 0, yaw, 0f, 1f, 0f)
        // Z is scaled by sy so that depth grows with height for 3D meshes. The flat quad has z = 0
        // and is unaffected.
        Matrix.scaleM(model, 0, sx, sy, sy)
        camera.getViewMatrix(view, 0)
        // Near and far planes of 0.1 m and 100 m bound what can be seen.
        camera.getProjectionMatrix(projection, 0, 0.1f, 100f)
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0)
        // MVP = projection × view × model.
        Matrix.multiplyMM(mvp, 0, projection, 0, viewModel, 0)

        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "u_Mvp"), 1, false, mvp, 0)
        GLES30.glEnable(GLES30.GL_BLEND)
        // Android bitmaps hold premultiplied alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 0, positions)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 0, uvs)
        // Without indices, count vertices form a triangle strip. With indices, count 32-bit
        // indices form a triangle list.
        if (indices == null) GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, count)
        else GLES30.glDrawElements(GLES30.GL_TRIANGLES, count, GLES30.GL_UNSIGNED_INT, indices)
        GLES30.glDisableVertexAttribArray(0)
        GLES30.glDisableVertexAttribArray(1)
        // Blending is switched off again. The program and texture binding stay as they are.
        GLES30.glDisable(GLES30.GL_BLEND)
    }
}
