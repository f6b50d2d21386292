/*
 * Converts text into flattened glyph polygons in scene units. Each character is rendered to an
 * Android Path at a fixed pixel size and flattened with Path.approximate. The result is split into
 * point contours scaled to meters with Y flipped, then cut at self-crossings, and finally grouped
 * into outers with their holes. extractContours runs this whole pipeline for a string, and
 * extractSingleGlyphContours does the same for one character with a caller-supplied Paint. The
 * object keeps no state between calls beyond one constant.
 */
package com.meta.spatial.toolkit

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * Extracts glyph outline contours from text using Android's Paint and Path APIs.
 *
 * Coordinate conventions:
 * - Path origin is top-left with Y going down.
 *
 * All outputs have Y negated so that Y goes up.
 */
object TextOutlineExtractor {
  /**
   * Glyph paths are always built at this pixel size and scaled afterwards; with a 0.1 m font,
   * scaleFactor is 0.1 / 512, about 0.000195 m per pixel.
   */
  private const val INTERNAL_FONT_SIZE_PX = 512f

  /**
   * Extract contour groups from a string of text by converting each character individually and
   * advancing by the measured character widths.
   */
  fun extractContours(
      text: String,
      fontSizeMeters: Float,
      fontFamily: String,
      letterSpacingMeters: Float,
      curveSegments: Int,
  ): List<ContourGroup> {
    if (text.isEmpty()) return emptyList()

    val paint =
        Paint().apply {
          typeface = Typeface.create(fontFamily, Typeface.NORMAL)
          textSize = INTERNAL_FONT_SIZE_PX
          isAntiAlias = true
          // Paint.letterSpacing is measured in ems, so meters are divided by the font size in
          // meters: 0.01 m at a 0.1 m font gives 0.1 em. The guard skips non-positive font sizes
          // and leaves the default spacing when the value is zero.
          if (letterSpacingMeters != 0f && fontSizeMeters > 0f) {
            letterSpacing = letterSpacingMeters / fontSizeMeters
          }
        }
    val scaleFactor = fontSizeMeters / INTERNAL_FONT_SIZE_PX
    // Flattening tolerance is in internal pixels and shrinks as curveSegments grows: 4 segments
    // give 512 / 64 = 8 px.
    val error = INTERNAL_FONT_SIZE_PX / (curveSegments * 16f)
    val widths = FloatArray(text.length)
    // Per-character advances are measured once for the whole string in pixels and then used to
    // place each separately rendered glyph.
    paint.getTextWidths(text, widths)

    val allGroups = mutableListOf<ContourGroup>()
    var xOffset = 0f

    var i = 0
    while (i < text.length) {
      val end = i + Character.charCount(text.codePointAt(i))
      val charPath = Path()
      // The pen position is passed in pixels, so every glyph lands at its running offset before
      // scaling.
      paint.getTextPath(text, i, end, xOffset, 0f, charPath)
      // Characters with empty outlines, such as spaces, add no contours but still advance xOffset
      // below.
      if (!charPath.isEmpty) {
        val pathData = charPath.approximate(error)
        val glyphContours = splitIntoContours(pathData, scaleFactor)
        // Grouping runs per glyph, so a hole can only be matched with an outer of the same
        // character.
        allGroups.addAll(groupContours(glyphContours))
      }
      for (k in i until end) xOffset += widths[k]
      i = end
    }

    return allGroups
  }

  /** Extract contour groups for a single character at position (0,0) in font-px space. */
  fun extractSingleGlyphContours(
      paint: Paint,
      char: String,
      tolerance: Float,
      scaleFactor: Float,
  ): List<ContourGroup> {
    val path = Path()
    paint.getTextPath(char, 0, char.length, 0f, 0f, path)
    if (path.isEmpty) return emptyList()

    val pathData = path.approximate(tolerance)
    val contours = splitIntoContours(pathData, scaleFactor)
    return groupContours(contours)
  }

  /** Offset all contour points by dx (in scene coordinates). */
  fun offsetContourGroups(groups: List<ContourGroup>, dx: Float): List<ContourGroup> {
    // A zero offset returns the same list instance rather than a shifted copy.
    if (dx == 0f) return groups
    return groups.map { group ->
      val offsetOuter = Contour(group.outer.points.map { Point2D(it.x + dx, it.y) })
      val offsetHoles = group.holes.map { hole -> Contour(hole.points.map { Point2D(it.x + dx, it.y) }) }
      ContourGroup(offsetOuter, offsetHoles)
    }
  }

  /**
   * Split raw Path.approximate() data into contour polygons. Each entry is [fraction, x, y] with
   * 3 floats per vertex, where fraction is the position along the path length.
   *
   * A fraction of 0, or a fraction equal to the previous one, marks the start of a new contour.
   * Contours with fewer than 3 points are discarded.
   */
  fun splitIntoContours(data: FloatArray, scale: Float): List<Contour> {
    val contours = mutableListOf<Contour>()
    var currentPoints = mutableListOf<Point2D>()
    var prevFraction = -1f

    var i = 0
    // The loop only reads complete triples; a trailing partial triple is ignored.
    while (i < data.size - 2) {
      val fraction = data[i]
      val x = data[i + 1] * scale
      val y = -data[i + 2] * scale // Negate Y: path Y-down -> scene Y-up
      i += 3

      // The first point never starts a new contour because currentPoints is empty and prevFraction
      // starts at -1. A repeated fraction marks a zero-length jump between subpaths: in the
      // sequence 0.4, 0.4, the second 0.4 opens a new contour.
      val isNewContour =
          currentPoints.isNotEmpty() &&
              (fraction == 0f || (prevFraction >= 0f && fraction == prevFraction))

      if (isNewContour) {
        // Runs of fewer than 3 points cannot form a polygon and are dropped.
        if (currentPoints.size >= 3) {
          contours.add(Contour(trimClosingDuplicate(currentPoints)))
        }
        currentPoints = mutableListOf()
      }

      val pt = Point2D(x, y)
      // Skip consecutive duplicate points (zero-length edges).
      if (currentPoints.isEmpty() || currentPoints.last() != pt) {
        currentPoints.add(pt)
      }
      prevFraction = fraction
    }

    // Final contour
    if (currentPoints.size >= 3) {
      contours.add(Contour(trimClosingDuplicate(currentPoints)))
    }

    // Crossings are removed before grouping, because signed area and point-in-polygon tests assume
    // simple polygons.
    return resolveSelfIntersections(contours)
  }

  /**
   * If the first and last points are identical (duplicate closing vertex),
   * drop the last.
   */
  private fun trimClosingDuplicate(points: List<Point2D>): List<Point2D> {
    // The comparison uses Point2D equality; only one trailing duplicate is removed.
    if (points.size > 1 && points.first() == points.last()) {
      return points.dropLast(1)
    }
    return points.toList()
  }

  /**
   * Split self-intersecting contours into simple sub-contours at crossing
   * points, using an explicit work queue instead of recursion. Simple
   * contours (no crossing) pass through unchanged.
   */
  private fun resolveSelfIntersections(contours: List<Contour>): List<Contour> {
    val result = mutableListOf<Contour>()
    // ArrayDeque used as a FIFO queue. splitAtFirstIntersection returns at
    // most two pieces, so each contour yields at most 2 children.
    val queue = ArrayDeque<Contour>(contours)
    while (queue.isNotEmpty()) {
      val contour = queue.removeFirst()
      // Split pieces go back into the queue and are tested again. A contour with several crossings
      // is therefore cut repeatedly until no piece has a proper crossing, and pieces under 3
      // points are discarded.
      val split = splitAtFirstIntersection(contour.points)
      if (split == null) {
        result.add(contour)
      } else {
        val (loop1, loop2) = split
        if (loop1.size >= 3) queue.addLast(Contour(loop1))
        if (loop2.size >= 3) queue.addLast(Contour(loop2))
      }
    }
    return result
  }

  /**
   * Find the first non-adjacent edge pair that crosses inside both
   * segments, and split the polygon at that crossing into two loops.
   * Returns null if no proper crossing is found.
   */
  private fun splitAtFirstIntersection(
      points: List<Point2D>,
  ): Pair<List<Point2D>, List<Point2D>>? {
    val n = points.size
    // Below 4 points there is no pair of non-adjacent edges, so nothing can cross properly.
    if (n < 4) return null
    for (i in 0 until n) {
      val iNext = (i + 1) % n
      val pi = points[i]
      val piNext = points[iNext]
      // j >= i + 2 skips edge i itself and the neighbouring edge i+1
      // (which shares the vertex at iNext, not a proper interior cross).
      for (j in i + 2 until n) {
        val jNext = (j + 1) % n
        // The last edge (n-1 → 0) wraps around and shares vertex 0 with
        // edge 0 (i=0). Skip that pair — it's adjacent, not a true cross.
        if (jNext == i) continue
        val pj = points[j]
        val pjNext = points[jNext]
        // The first crossing in scan order, by i and then j, decides the split.
        val ix = computeSegmentIntersection(pi, piNext, pj, pjNext) ?: continue
        return buildSplitLoops(points, i, iNext, j, jNext, ix)
      }
    }
    return null
  }

  /**
   * Compute the proper crossing point of segments (a,b) and (c,d). Returns
   * null for parallel/collinear/non-crossing pairs or for crossings at the
   * segment endpoints (t≈0 or ≈1, u≈0 or ≈1).
   */
  private fun computeSegmentIntersection(
      a: Point2D, b: Point2D, c: Point2D, d: Point2D,
  ): Point2D? {
    val dx1 = b.x - a.x
    val dy1 = b.y - a.y
    val dx2 = d.x - c.x
    val dy2 = d.y - c.y
    // denom is the cross product of the two edge directions; t is the position along a→b and u
    // along c→d. For a=(0,0), b=(2,0), c=(1,-1), d=(1,1), denom is 4 and t = u = 0.5, which gives
    // the crossing (1,0).
    val denom = dx1 * dy2 - dy1 * dx2
    if (kotlin.math.abs(denom) < 1e-10f) return null // parallel/collinear
    val dx3 = c.x - a.x
    val dy3 = c.y - a.y
    val t = (dx3 * dy2 - dy3 * dx2) / denom
    val u = (dx3 * dy1 - dy3 * dx1) / denom
    // Reject crossings at or within a tight epsilon of the segment endpoints.
    val margin = 1e-6f
    if (t <= margin || t >= 1f - margin || u <= margin || u >= 1f - margin) return null
    return Point2D(a.x + t * dx1, a.y + t * dy1)
  }

  /** Build two sub-polygon loops that meet at the crossing point [ix]. */
  private fun buildSplitLoops(
      points: List<Point2D>,
      i: Int, iNext: Int,
      j: Int, jNext: Int,
      ix: Point2D,
  ): Pair<List<Point2D>, List<Point2D>> {
    val n = points.size
    // loop1 walks from iNext up to j, and loop2 walks from jNext around to i, so each original
    // vertex lands in exactly one loop. For n=6, i=0, j=3, loop1 is ix,1,2,3 and loop2 is
    // ix,4,5,0.
    val loop1 = mutableListOf(ix)
    var k = iNext
    while (k != jNext) {
      loop1.add(points[k])
      k = (k + 1) % n
    }
    val loop2 = mutableListOf(ix)
    k = jNext
    while (k != iNext) {
      loop2.add(points[k])
      k = (k + 1) % n
    }
    return loop1 to loop2
  }

  /**
   * Group contours into glyph groups (outer + holes) using winding order. After Y-negation,
   * contours with negative signed area are outers and the rest are holes. Second pass:
   * for each hole, find the smallest containing outer by area.
   *
   * Both outer contours and holes are returned with their point order reversed.
   */
  fun groupContours(contours: List<Contour>): List<ContourGroup> {
    if (contours.isEmpty()) return emptyList()

    val areas = contours.map { Triangulator.signedArea(it.points) }
    val outerList = mutableListOf<Pair<Contour, Float>>() // (contour, area)
    val holeContours = mutableListOf<Contour>()

    for (i in contours.indices) {
      val contour = contours[i]
      val area = areas[i]
      if (area < 0) {
        // The absolute area is kept so the smallest containing outer can be chosen. Reversing
        // every contour flips all orientations, so outers and holes still wind opposite to each
        // other.
        outerList.add(Contour(contour.points.reversed()) to kotlin.math.abs(area))
      } else {
        holeContours.add(Contour(contour.points.reversed()))
      }
    }

    // Assign each hole to the smallest outer that contains it (by area).
    val outerHoles = mutableMapOf<Int, MutableList<Contour>>()
    for (hole in holeContours) {
      // The hole's vertex average stands in for the whole hole when testing containment.
      val center = centroid(hole.points)
      var bestIdx = -1
      var bestArea = Float.MAX_VALUE
      for (j in outerList.indices) {
        val (outer, outerArea) = outerList[j]
        if (pointInPolygon(center, outer.points) && outerArea < bestArea) {
          bestIdx = j
          bestArea = outerArea
        }
      }
      // A hole that no outer contains is left out of the result.
      if (bestIdx >= 0) {
        outerHoles.getOrPut(bestIdx) { mutableListOf() }.add(hole)
      }
    }

    // Output has one group per outer, in input order, and each group's holes keep the order in
    // which they were assigned.
    return outerList.mapIndexed { idx, (outer, _) ->
      ContourGroup(outer, outerHoles[idx] ?: emptyList())
    }
  }

  private fun centroid(points: List<Point2D>): Point2D {
    var sx = 0f
    var sy = 0f
    for (p in points) {
      sx += p.x
      sy += p.y
    }
    // This is the plain vertex average, not the area centroid.
    return Point2D(sx / points.size, sy / points.size)
  }

  /** Even-odd ray casting test. */
  private fun pointInPolygon(point: Point2D, polygon: List<Point2D>): Boolean {
    var inside = false
    val n = polygon.size
    // j starts at the last vertex, so the closing edge from last to first is also tested.
    var j = n - 1
    for (i in polygon.indices) {
      val pi = polygon[i]
      val pj = polygon[j]
      // The half-open Y test counts a vertex on the ray only once. It also ensures pi.y differs
      // from pj.y, so the division that follows is never by zero.
      if ((pi.y > point.y) != (pj.y > point.y) &&
          point.x < (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x) {
        inside = !inside
      }
      j = i
    }
    return inside
  }
}
