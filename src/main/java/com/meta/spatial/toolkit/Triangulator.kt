/*
 * Triangulates a glyph face: a simple polygon with holes. The outer contour is turned
 * counter-clockwise and each hole clockwise; every hole is then joined to the outline by a bridge
 * (two coincident edges) from its rightmost point to the nearest outline point the bridge can
 * reach without crossing an edge, holes with the rightmost points first. The single resulting
 * polygon is cut into triangles by ear clipping. Indices refer to the returned vertex list, in which
 * the bridge end points appear twice.
 */
package com.meta.spatial.toolkit

object Triangulator {
  class Triangles(val vertices: List<Point2D>, val indices: IntArray)

  /** Shoelace area: positive for a counter-clockwise contour, negative for a clockwise one. */
  fun signedArea(points: List<Point2D>): Float {
    var sum = 0f
    for (i in points.indices) {
      val a = points[i]
      val b = points[(i + 1) % points.size]
      sum += a.x * b.y - b.x * a.y
    }
    return sum / 2f
  }

  fun triangulate(outer: List<Point2D>, holes: List<List<Point2D>>): Triangles {
    var polygon = if (signedArea(outer) < 0f) outer.reversed() else outer
    val remaining =
        holes
            .filter { it.size >= 3 }
            .map { if (signedArea(it) > 0f) it.reversed() else it }
            .sortedByDescending { hole -> hole.maxOf { it.x } }
            .toMutableList()
    while (remaining.isNotEmpty()) {
      polygon = bridge(polygon, remaining.removeAt(0), remaining)
    }
    return Triangles(polygon, earClip(polygon))
  }

  private fun bridge(
      polygon: List<Point2D>,
      hole: List<Point2D>,
      otherHoles: List<List<Point2D>>,
  ): List<Point2D> {
    val m = hole.indices.maxBy { hole[it].x }
    val from = hole[m]
    val obstacles = listOf(polygon, hole) + otherHoles
    // The nearest outline point whose bridge crosses no edge; if none is clear, the nearest one.
    val byDistance = polygon.indices.sortedBy { distanceSquared(polygon[it], from) }
    val p = byDistance.firstOrNull { i -> obstacles.none { crosses(it, from, polygon[i]) } } ?: byDistance[0]
    val joined = ArrayList<Point2D>(polygon.size + hole.size + 2)
    joined.addAll(polygon.subList(0, p + 1))
    for (k in 0..hole.size) joined.add(hole[(m + k) % hole.size])
    joined.add(polygon[p])
    joined.addAll(polygon.subList(p + 1, polygon.size))
    return joined
  }

  private fun earClip(polygon: List<Point2D>): IntArray {
    val left = polygon.indices.toMutableList()
    val result = ArrayList<Int>()
    var i = 0
    var misses = 0
    while (left.size > 3) {
      val n = left.size
      val a = left[(i + n - 1) % n]
      val b = left[i % n]
      val c = left[(i + 1) % n]
      // After a full round without an ear (degenerate input) the next corner is cut anyway.
      if (isEar(polygon, left, a, b, c) || misses >= n) {
        result.addAll(listOf(a, b, c))
        left.removeAt(i % n)
        misses = 0
      } else {
        i++
        misses++
      }
      i %= left.size
    }
    if (left.size == 3) result.addAll(left)
    return result.toIntArray()
  }

  private fun isEar(polygon: List<Point2D>, left: List<Int>, a: Int, b: Int, c: Int): Boolean {
    val pa = polygon[a]
    val pb = polygon[b]
    val pc = polygon[c]
    if (cross(pa, pb, pc) <= 0f) return false
    return left.none { k ->
      val p = polygon[k]
      p != pa && p != pb && p != pc &&
          cross(pa, pb, p) >= 0f && cross(pb, pc, p) >= 0f && cross(pc, pa, p) >= 0f
    }
  }

  private fun cross(o: Point2D, a: Point2D, b: Point2D): Float =
      (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

  private fun distanceSquared(a: Point2D, b: Point2D): Float =
      (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)

  /** Whether segment p-q properly crosses an edge of the closed contour (shared ends don't count). */
  private fun crosses(contour: List<Point2D>, p: Point2D, q: Point2D): Boolean {
    for (i in contour.indices) {
      val a = contour[i]
      val b = contour[(i + 1) % contour.size]
      if (a == p || a == q || b == p || b == q) continue
      val d1 = cross(p, q, a)
      val d2 = cross(p, q, b)
      val d3 = cross(a, b, p)
      val d4 = cross(a, b, q)
      if (d1 * d2 < 0f && d3 * d4 < 0f) return true
    }
    return false
  }
}
