/*
 * Holds an axis-aligned box as min and max corners; size, extents and center derive from them,
 * contains tests a point inclusively on every face, and encapsulate grows the box in place by
 * taking per-axis minima and maxima.
 */
package com.meta.spatial.core

/** A bounding box volume definition including helper functions for containment etc. */
@DoNotStrip
data class Bound3D(
    var min: Vector3 = Vector3(0f, 0f, 0f),
    var max: Vector3 = Vector3(0f, 0f, 0f),
) {

  /** Returns the size of this bound : its width, height and depth. */
  fun size(): Vector3 {
    // No ordering of min and max is enforced; if min exceeds max on an axis, that size component
    // is negative.
    return Vector3(max.x - min.x, max.y - min.y, max.z - min.z)
  }

  /** Returns the extents of this bound : half of its width, height and depth. */
  fun extents(): Vector3 {
    val size = size()
    return Vector3(size.x / 2f, size.y / 2f, size.z / 2f)
  }

  /** Returns the center of this bound. */
  fun center(): Vector3 {
    val sum = Vector3(max.x + min.x, max.y + min.y, max.z + min.z)
    return Vector3(sum.x / 2f, sum.y / 2f, sum.z / 2f)
  }

  /** Returns true if this bound contains the provided point. */
  operator fun contains(v: Vector3): Boolean =
      v.x >= min.x && v.x <= max.x &&
          v.y >= min.y && v.y <= max.y &&
          v.z >= min.z && v.z <= max.z

  /** Grows this bound such that it completely contains the argument bound. */
  fun encapsulate(bounds: Bound3D) {
    // Example: min (0,0,0) max (1,1,1) merged with min (-1,0,2) max (0,2,3) gives min (-1,0,0) and
    // max (1,2,3).
    min =
        Vector3(
            minOf(min.x, bounds.min.x),
            minOf(min.y, bounds.min.y),
            minOf(min.z, bounds.min.z),
        )
    max =
        Vector3(
            maxOf(max.x, bounds.max.x),
            maxOf(max.y, bounds.max.y),
            maxOf(max.z, bounds.max.z),
        )
  }

  override fun toString(): String {
    return "($min, $max)"
  }
}
