// Stand-in for ARCore's Pose (com.google.ar.core): a rigid transform, translation plus unit quaternion (x, y, z, w).
package com.google.ar.core

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx() = t[0]

    fun ty() = t[1]

    fun tz() = t[2]

    fun compose(rhs: Pose): Pose {
        val (x1, y1, z1, w1) = q
        val (x2, y2, z2, w2) = rhs.q
        val r = rotate(rhs.t)
        return Pose(
            floatArrayOf(t[0] + r[0], t[1] + r[1], t[2] + r[2]),
            floatArrayOf(
                w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
                w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
                w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
                w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2
            )
        )
    }

    /**
     * Internal here, whereas ARCore's Pose.inverse() is public.
     */
    internal fun inverse(): Pose {
        val c = floatArrayOf(-q[0], -q[1], -q[2], q[3])
        val r = Pose(t, c).rotate(t)
        return Pose(floatArrayOf(-r[0], -r[1], -r[2]), c)
    }

    // Column-major 4x4, as OpenGL expects.
    fun toMatrix(out: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f
        ).copyInto(out, offset)
    }

    // v + 2w(q×v) + 2q×(q×v)
    private fun rotate(v: FloatArray): FloatArray {
        val (x, y, z, w) = q
        val cx = y * v[2] - z * v[1]
        val cy = z * v[0] - x * v[2]
        val cz = x * v[1] - y * v[0]
        return floatArrayOf(
            v[0] + 2 * (w * cx + y * cz - z * cy),
            v[1] + 2 * (w * cy + z * cx - x * cz),
            v[2] + 2 * (w * cz + x * cy - y * cx)
        )
    }

    companion object {
        val IDENTITY = makeTranslation(0f, 0f, 0f)

        fun makeTranslation(x: Float, y: Float, z: Float) = Pose(floatArrayOf(x, y, z), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
