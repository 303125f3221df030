/*
 * Reads a binary glTF file that holds one textured photo mesh. It checks the header and chunk
 * layout, then takes the first primitive of the first mesh: its float positions, texture
 * coordinates and indices, plus the first material's base-colour image decoded to a Bitmap.
 * PhotoGlbAsset carries these arrays along with the mesh's vertical extent, which PhotoGlbRenderer
 * uses to scale and lift the mesh. Malformed input ends in an exception rather than a partial
 * asset.
 */
package com.lantedor.app.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PhotoGlbAsset(val textureBitmap: Bitmap, val positions: FloatArray, val texCoords: FloatArray, val indices: IntArray) {
    /**
     * Every third float starting at index 1 is a vertex Y. minOf throws on an empty position
     * array, so an asset needs at least one vertex.
     */
    val minY = (1 until positions.size step 3).minOf { positions[it] }
    val maxY = (1 until positions.size step 3).maxOf { positions[it] }
}

object PhotoGlbParser {
    fun parse(bytes: ByteArray): PhotoGlbAsset {
        // GLB fields are little-endian. All reads use absolute offsets, so the buffer's position
        // never moves.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The 12-byte header holds the magic, the version and the total length. The version must
        // be 2, and the declared length may not exceed the bytes actually given.
        require(bytes.size >= 28 && buf.getInt(0) == 0x46546C67 && buf.getInt(4) == 2) { "Not a glTF 2.0 binary" }
        require(buf.getInt(8) <= bytes.size) { "Truncated GLB" }
        // The JSON chunk follows the header as a 4-byte length and a 4-byte type, then its text
        // from byte 20.
        val jsonLen = buf.getInt(12)
        require(buf.getInt(16) == 0x4E4F534A) { "JSON chunk missing" }
        val json = JSONObject(String(bytes, 20, jsonLen, Charsets.UTF_8))
        // The BIN chunk header comes straight after the JSON text: a 4-byte length, a 4-byte type,
        // then the data.
        val binAt = 20 + jsonLen
        require(binAt + 8 <= bytes.size && buf.getInt(binAt + 4) == 0x004E4942) { "BIN chunk missing" }
        val binStart = binAt + 8
        val binEnd = binStart + buf.getInt(binAt)
        require(binEnd <= bytes.size) { "Truncated BIN chunk" }
        val accessors = json.getJSONArray("accessors")
        val views = json.getJSONArray("bufferViews")

        // Byte range of a buffer view inside the file, plus an extra offset (the accessor's).
        fun viewStart(view: Int, extra: Int) = binStart + views.getJSONObject(view).optInt("byteOffset") + extra
        // Reads count × components floats from a float accessor. byteStride is not read, so the
        // data must be tightly packed.
        fun floats(index: Int, components: Int): FloatArray {
            val a = accessors.getJSONObject(index)
            require(a.getInt("componentType") == 5126) { "Accessor $index is not float" }
            val at = viewStart(a.getInt("bufferView"), a.optInt("byteOffset"))
            val n = a.getInt("count") * components
            // Bounds are checked against the end of the BIN chunk. For example, 4 vertices × 3
            // components = 12 floats, which need 48 bytes from at.
            require(at + n * 4 <= binEnd) { "Accessor $index out of range" }
            return FloatArray(n) { buf.getFloat(at + it * 4) }
        }

        // Only the first mesh and its first primitive are read, and any others are ignored.
        val primitive = json.getJSONArray("meshes").getJSONObject(0).getJSONArray("primitives").getJSONObject(0)
        val attributes = primitive.getJSONObject("attributes")
        val ia = accessors.getJSONObject(primitive.getInt("indices"))
        val iAt = viewStart(ia.getInt("bufferView"), ia.optInt("byteOffset"))
        val iCount = ia.getInt("count")
        val indices = when (ia.getInt("componentType")) {
            // 2-byte indices are masked with 0xFFFF so values above 32767 stay positive; for
            // example, a short of -1 becomes 65535.
            5123 -> IntArray(iCount) { buf.getShort(iAt + it * 2).toInt() and 0xFFFF }
            5125 -> IntArray(iCount) { buf.getInt(iAt + it * 4) }
            else -> throw IllegalArgumentException("Unsupported index type")
        }

        // The texture is found through this chain: material 0, then baseColorTexture.index, then
        // textures[index].source, then images[source], then its bufferView. An image given by URI
        // instead of a buffer view fails at getInt.
        val texture = json.getJSONArray("materials").getJSONObject(0).getJSONObject("pbrMetallicRoughness").getJSONObject("baseColorTexture").getInt("index")
        val image = json.getJSONArray("images").getJSONObject(json.getJSONArray("textures").getJSONObject(texture).getInt("source"))
        val imageView = views.getJSONObject(image.getInt("bufferView"))
        // The image is decoded straight from the file array at the buffer view's offset and
        // byteLength.
        val bitmap = BitmapFactory.decodeByteArray(bytes, viewStart(image.getInt("bufferView"), 0), imageView.getInt("byteLength"))
            ?: throw IOException("GLB texture does not decode")
        return PhotoGlbAsset(bitmap, floats(attributes.getInt("POSITION"), 3), floats(attributes.getInt("TEXCOORD_0"), 2), indices)
    }
}
