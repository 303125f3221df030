/*
 * Picks the renderer for a native AR session. SceneView/Filament is chosen only when its build
 * flag is on, the caller allows it, and every candidate has a non-blank GLB URL. A billboard
 * candidate also blocks it while the native photo-GLB flag is on. In every other case the legacy
 * GL renderers are used.
 */
package com.lantedor.app.ar

import com.lantedor.app.BuildConfig

enum class ArRendererBackend { SCENEVIEW_FILAMENT, LEGACY_GL }

object ArRendererBackendSelector {
    fun select(manifest: NativeArSession, sceneViewAllowed: Boolean): ArRendererBackend {
        // Memory scene items take precedence. Only when that list is empty does the session's own
        // glbUrl and assetKind become the single candidate.
        val candidates = manifest.memorySceneItems.map { it.glbUrl to it.assetKind }.ifEmpty { listOf(manifest.glbUrl to manifest.assetKind) }
        // Billboard photo GLBs stay on the native photo-GLB path while that path is on.
        val allModels = candidates.all { (url, kind) -> !url.isNullOrBlank() && !(kind == "billboard" && BuildConfig.AR_NATIVE_PHOTO_GLB) }
        return if (BuildConfig.AR_SCENEVIEW_FILAMENT && sceneViewAllowed && allModels) ArRendererBackend.SCENEVIEW_FILAMENT else ArRendererBackend.LEGACY_GL
    }
}
