// Stand-in for Filament's Engine and Box (com.google.android.filament): no renderer, bounds only.
package com.google.android.filament

/**
 * Empty here; Filament's Engine comes from Engine.create(), not a constructor.
 */
class Engine

class Box(val center: FloatArray, val halfExtent: FloatArray)
