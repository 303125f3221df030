/*
 * Pairs a decoded photo with an optional parsed photo GLB and optional error text. usesGlb is true
 * exactly when a GLB is present.
 */
package com.lantedor.app.ar

import android.graphics.Bitmap

class NativeArRenderable(val bitmap: Bitmap, val photoGlb: PhotoGlbAsset?, val error: String? = null) {
    val usesGlb get() = photoGlb != null
}
