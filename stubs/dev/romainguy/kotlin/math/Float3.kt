// Stand-in for kotlin-math's Float3 (dev.romainguy.kotlin.math): a 3-component vector.
package dev.romainguy.kotlin.math

/**
 * Components are read-only and have no defaults here, unlike kotlin-math's Float3, whose x, y and
 * z are mutable and default to zero.
 */
data class Float3(val x: Float, val y: Float, val z: Float) {
    constructor(v: Float) : this(v, v, v)
}
