/*
 * Talks to the shop's native AR API over HTTP. fetchSession turns the JSON for a token into a
 * NativeArSession, resolving every asset URL to an absolute one. fetchGlb returns raw model bytes,
 * and fetchBitmap downloads an image and shrinks it to a maximum side. Every call blocks on the
 * network and throws on any failure, so Android requires them to run off the main thread.
 */
package com.lantedor.app.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt

object NativeArApi {
    // Runs and tests point this at a local stand-in server through the system property.
    var baseUrl: String = System.getProperty("lantedor.arApiBaseUrl") ?: "https://shop.example"

    fun fetchSession(token: String): NativeArSession {
        // The token is URL-encoded into the path. Required keys that are missing make getString,
        // getDouble or getBoolean throw JSONException.
        val o = JSONObject(String(get("$baseUrl/api/native-ar/sessions/${URLEncoder.encode(token, "UTF-8")}"), Charsets.UTF_8))
        // A missing array yields an empty item list.
        val items = o.optJSONArray("memorySceneItems")
        return NativeArSession(
            o.getString("orderUid"), o.getString("experienceType"), o.getBoolean("usesGeospatial"), o.getString("webFallbackUrl"),
            url(o, "glbUrl"), url(o, "transparentPngUrl"), o.getString("assetKind"),
            double(o, "latitude"), double(o, "longitude"),
            o.getDouble("horizontalAccuracyThresholdM"), o.getDouble("orientationYawAccuracyThresholdDeg"),
            double(o, "activationRadiusM"), double(o, "captureAccuracyM"), o.getDouble("groundOffsetM"),
            o.getDouble("displayHeightM").toFloat(), o.getDouble("localDisplayDistanceM").toFloat(),
            List(items?.length() ?: 0) { i ->
                val item = items!!.getJSONObject(i)
                // items!! cannot fail here, because the list has size 0 whenever items is null.
                NativeArMemoryItem(
                    item.getString("orderUid"), url(item, "glbUrl"), url(item, "transparentPngUrl"), item.getString("assetKind"),
                    item.getDouble("displayHeightM").toFloat(), item.getDouble("localDisplayDistanceM").toFloat(), item.getDouble("angleDeg").toFloat(),
                )
            },
        )
    }

    fun fetchGlb(url: String): ByteArray = get(url)

    /**
     * A null or blank URL fails with IllegalArgumentException, and bytes that do not decode fail
     * with IOException.
     */
    fun fetchBitmap(url: String?, maxSide: Int): Bitmap {
        require(!url.isNullOrBlank()) { "画像のURLがありません" }
        val bytes = get(url)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("画像を読み込めませんでした")
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= maxSide) return bitmap
        // The longer side is scaled down to maxSide and the aspect ratio is kept. For example,
        // 4000x3000 with maxSide 2048 gives a scale of 0.512 and a 2048x1536 result. Rounding is
        // clamped so no side drops below 1 pixel.
        val scale = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt().coerceAtLeast(1), (bitmap.height * scale).roundToInt().coerceAtLeast(1), true)
    }

    /**
     * Returns null for a missing or JSON-null key, where getDouble would throw.
     */
    private fun double(o: JSONObject, key: String) = if (o.isNull(key)) null else o.getDouble(key)

    // Relative asset paths are resolved against the API base, so callers always get absolute URLs.
    private fun url(o: JSONObject, key: String) = if (o.isNull(key)) null else URL(URL(baseUrl), o.getString(key)).toString()

    private fun get(url: String): ByteArray {
        // Connecting and each read may take up to 15 seconds. Any status outside 200..299 becomes
        // an IOException whose message is "HTTP" and the code, for example "HTTP 404".
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on every error, so no connection stays open.
            connection.disconnect()
        }
    }
}
