// Stand-in for Filament's gltfio FilamentInstance and FilamentAsset: a loaded model reduced to its bounds.
package com.google.android.filament.gltfio

import com.google.android.filament.Box

/**
 * Constructed directly here; in gltfio an AssetLoader creates assets.
 */
class FilamentAsset(val boundingBox: Box)

class FilamentInstance(val asset: FilamentAsset)
