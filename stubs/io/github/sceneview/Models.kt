// Stand-in for SceneView's engine and model loading (io.github.sceneview): reads a GLB's bounds, renders nothing.
package io.github.sceneview

import android.util.Log
import androidx.compose.runtime.*
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.FilamentInstance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ModelLoader(val engine: Engine)

@Composable
fun rememberEngine() = remember { Engine() }

@Composable
fun rememberModelLoader(engine: Engine) = remember(engine) { ModelLoader(engine) }

@Composable
fun rememberModelInstance(modelLoader: ModelLoader, url: String): FilamentInstance? {
    var instance by remember(url) { mutableStateOf<FilamentInstance?>(null) }
    LaunchedEffect(url) {
        instance = try {
            withContext(Dispatchers.IO) {
                val connection = URL(url).openConnection().apply { connectTimeout = 15_000; readTimeout = 30_000 }
                readGlbBounds(connection.getInputStream().use { it.readBytes() })
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("SceneView", "Model load failed: $url", e)
            null
        }
    }
    return instance
}

// glTF 2.0 binary: "glTF", version 2, length, then the JSON chunk (length, "JSON", text).
private fun readGlbBounds(bytes: ByteArray): FilamentInstance {
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(header.getInt(0) == 0x46546C67 && header.getInt(4) == 2 && header.getInt(16) == 0x4E4F534A) { "Not a glTF 2.0 binary" }
    val json = JSONObject(String(bytes, 20, header.getInt(12), Charsets.UTF_8))
    // Only the first primitive of the first mesh is measured, so the bounds can be smaller than
    // the whole model's; for example, POSITION min (-1, 0, -2) and max (1, 2, 2) give center (0,
    // 1, 0) and half extent (1, 1, 2).
    val primitive = json.getJSONArray("meshes").getJSONObject(0).getJSONArray("primitives").getJSONObject(0)
    val accessor = json.getJSONArray("accessors").getJSONObject(primitive.getJSONObject("attributes").getInt("POSITION"))
    val min = accessor.getJSONArray("min")
    val max = accessor.getJSONArray("max")
    val center = FloatArray(3) { ((min.getDouble(it) + max.getDouble(it)) / 2).toFloat() }
    val halfExtent = FloatArray(3) { ((max.getDouble(it) - min.getDouble(it)) / 2).toFloat() }
    return FilamentInstance(FilamentAsset(Box(center, halfExtent)))
}
