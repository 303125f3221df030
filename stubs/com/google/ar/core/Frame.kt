// Stand-in for ARCore's Frame and Camera (com.google.ar.core): a still camera at the origin, no image.
package com.google.ar.core

import android.opengl.Matrix
import java.nio.FloatBuffer

class Frame internal constructor(val camera: Camera) {
    // Reads and writes by index, so neither buffer's position moves.
    fun transformCoordinates2d(inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer) {
        val fromTexture = inputType == Coordinates2d.TEXTURE_NORMALIZED
        val toTexture = outputType == Coordinates2d.TEXTURE_NORMALIZED
        for (i in 0 until input.limit()) {
            val v = input.get(i)
            // Texture y runs down, NDC y runs up.
            val ndc = if (!fromTexture) v else if (i % 2 == 0) v * 2 - 1 else 1 - v * 2
            output.put(i, if (!toTexture) ndc else if (i % 2 == 0) (ndc + 1) / 2 else (1 - ndc) / 2)
        }
    }
}

class Camera internal constructor(private val session: Session) {
    val trackingState: TrackingState
        get() = session.cameraState

    val pose: Pose
        get() = Pose.IDENTITY

    fun getViewMatrix(out: FloatArray, offset: Int) = pose.inverse().toMatrix(out, offset)

    /**
     * A fixed 60° vertical field of view is used here, whereas ARCore builds the projection from
     * the device camera's intrinsics.
     */
    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(out, offset, 60f, session.aspect, near, far)
}
