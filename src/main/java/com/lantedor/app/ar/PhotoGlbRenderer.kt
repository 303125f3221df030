/*
 * Draws a parsed photo GLB at an anchor, scaled to a target height with its lowest point on the
 * anchor, through its own TexturedDraw. asset may be set from another thread. The direct vertex
 * and index buffers are rebuilt on the GL thread only when a different asset object is seen.
 */
package com.lantedor.app.ar

import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import java.nio.FloatBuffer
import java.nio.IntBuffer

class PhotoGlbRenderer {
    @Volatile var asset: PhotoGlbAsset? = null
    private val gl = TexturedDraw()
    private var loaded: PhotoGlbAsset? = null
    private var positions: FloatBuffer? = null
    private var uvs: FloatBuffer? = null
    private var indices: IntBuffer? = null

    fun createOnGlThread() = gl.create()

    /**
     * Returns false and draws nothing while no asset is set.
     */
    fun draw(anchor: Anchor, camera: Camera, heightM: Float): Boolean {
        val a = asset ?: return false
        if (loaded !== a) {
            positions = floatBuffer(a.positions)
            uvs = floatBuffer(a.texCoords)
            indices = intBuffer(a.indices)
            loaded = a
        }
        val meshHeight = a.maxY - a.minY
        // The scale maps the mesh's Y extent to heightM: a mesh 2 units tall at 1.5 m gets 0.75. A
        // mesh with no height keeps a scale of 1.
        val scale = if (meshHeight > 1e-6f) heightM / meshHeight else 1f
        // Lifting by -minY puts the bottom of the mesh on the anchor.
        gl.draw(a.textureBitmap, anchor, camera, scale, scale, -a.minY * scale, positions!!, uvs!!, indices, a.indices.size)
        return true
    }
}
