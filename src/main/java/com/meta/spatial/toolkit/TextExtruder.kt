/*
 * Builds a closed 3D mesh from 2D glyph contours. Each contour group is triangulated once. That
 * triangulation is laid down twice, as a front cap at +depth/2 and a back cap at -depth/2, and
 * side walls are stitched between the caps along the outer contour and every hole. All geometry
 * goes into shared flat lists, so each section takes its base vertex index from the current
 * position count before adding vertices. computeBounds supplies one box that maps cap UVs across
 * all glyphs, and a last pass flips the winding of every triangle before packing MeshGeometryData.
 */
package com.meta.spatial.toolkit

import kotlin.math.sqrt

/**
 * Extrudes 2D contour shapes into 3D mesh by creating front face (+Z),
 * back face (-Z), and side walls connecting them.
 */
object TextExtruder {
  /**
   * Extrude glyph contours into a 3D mesh.
   *
   * @param glyphContours List of glyph contours (outer + holes).
   * @param depth Total extrusion depth along Z-axis.
   * @return MeshGeometryData with positions, normals, UVs, colors, and indices.
   */
  fun extrude(glyphContours: List<ContourGroup>, depth: Float): MeshGeometryData {
    // These lists grow in step: each vertex adds three positions, three normals, two UVs and one
    // color, so positions.size / 3 is always the index of the next vertex.
    val positions = mutableListOf<Float>()
    val normals = mutableListOf<Float>()
    val uvs = mutableListOf<Float>()
    val colors = mutableListOf<Int>()
    val indices = mutableListOf<Int>()

    // Centers the mesh on z = 0; a depth of 0.2 puts the front cap at z = 0.1 and the back cap at
    // z = -0.1.
    val halfDepth = depth / 2f

    // Compute global bounds for UV mapping
    val bounds = computeBounds(glyphContours)

    for (group in glyphContours) {
      // Triangulate the face polygon
      val holes = group.holes.map { it.points }
      // The returned indices refer to faceTriangles.vertices counting from zero, so each cap below
      // adds its own base offset to them.
      val faceTriangles = Triangulator.triangulate(group.outer.points, holes)

      // === FRONT FACE (+Z) ===
      val frontBaseIdx = positions.size / 3

      for (v in faceTriangles.vertices) {
        positions.addAll(listOf(v.x, v.y, halfDepth))
        normals.addAll(listOf(0f, 0f, 1f))
        // Cap UVs are scaled against one shared box, so a point at the box's min corner gets (0,
        // 0) and glyphs line up in texture space.
        uvs.addAll(
            listOf(
                (v.x - bounds.minX) / bounds.width,
                (v.y - bounds.minY) / bounds.height,
            )
        )
        colors.add(0xFFFFFFFF.toInt()) // Default white
      }

      // Front face indices
      for (i in faceTriangles.indices.indices step 3) {
        indices.add(faceTriangles.indices[i] + frontBaseIdx)
        indices.add(faceTriangles.indices[i + 1] + frontBaseIdx)
        indices.add(faceTriangles.indices[i + 2] + frontBaseIdx)
      }

      // === BACK FACE (-Z) ===
      val backBaseIdx = positions.size / 3

      // The back cap repeats the triangulated vertices instead of sharing the front ones because
      // it needs its own -Z normal.
      for (v in faceTriangles.vertices) {
        positions.addAll(listOf(v.x, v.y, -halfDepth))
        normals.addAll(listOf(0f, 0f, -1f))
        uvs.addAll(
            listOf(
                (v.x - bounds.minX) / bounds.width,
                (v.y - bounds.minY) / bounds.height,
            )
        )
        colors.add(0xFFFFFFFF.toInt())
      }

      // Back face indices (reversed winding relative to the front face)
      for (i in faceTriangles.indices.indices step 3) {
        // Listing each triangle as third, second, first makes the back cap face the opposite way
        // from the front cap.
        indices.add(faceTriangles.indices[i + 2] + backBaseIdx)
        indices.add(faceTriangles.indices[i + 1] + backBaseIdx)
        indices.add(faceTriangles.indices[i] + backBaseIdx)
      }

      // === SIDE WALLS ===
      // Walls are split at sharp corners so each segment has its own normal.
      // Smooth arcs stay continuous; sharp corners get separate normals on each side.
      extrudeSideWall(
          group.outer.points,
          halfDepth,
          true,
          positions,
          normals,
          uvs,
          colors,
          indices,
      )

      // Hole side walls.
      for (hole in group.holes) {
        // Each hole gets its own closed wall ring, appended after the outer wall with its own base
        // index.
        extrudeSideWall(
            hole.points,
            halfDepth,
            false,
            positions,
            normals,
            uvs,
            colors,
            indices,
        )
      }
    }

    // Reverse winding order (CW <-> CCW) of every triangle without duplicating the array.
    val finalIndices = indices.toIntArray()
    // This covers caps and walls alike, so their facing relative to each other is kept while every
    // triangle turns around; the length is a multiple of three because every section adds whole
    // triangles.
    for (i in finalIndices.indices step 3) {
      // Swap first and third index of each triangle
      val temp = finalIndices[i]
      finalIndices[i] = finalIndices[i + 2]
      finalIndices[i + 2] = temp
    }

    // All five arrays describe the same vertex count, since every vertex appended to each list.
    return MeshGeometryData(
        positions = positions.toFloatArray(),
        normals = normals.toFloatArray(),
        uvs = uvs.toFloatArray(),
        colors = colors.toIntArray(),
        indices = finalIndices,
    )
  }

  /**
   * Extrude a contour's side wall with sharp edge detection.
   *
   * Sharp corners (interior angle < 150°) get separate vertices on each side so the normal switches
   * instantly — creating a crisp edge. Smooth arcs share vertices for seamless curves.
   */
  private fun extrudeSideWall(
      points: List<Point2D>,
      halfDepth: Float,
      isCCW: Boolean,
      positions: MutableList<Float>,
      normals: MutableList<Float>,
      uvs: MutableList<Float>,
      colors: MutableList<Int>,
      indices: MutableList<Int>,
  ) {
    val n = points.size
    // A single point has no edge. With two points, both edges point opposite ways, so the dot of
    // their normals is -1 and both points become sharp.
    if (n < 2) return

    val sharpThreshold = 0.866f // cos(30°) — edge normals diverging more than this mark a sharp corner

    // Compute edge normals: the right-hand perpendicular of each edge's direction.
    val edgeNx = FloatArray(n)
    val edgeNy = FloatArray(n)
    for (i in 0 until n) {
      val j = (i + 1) % n
      val dx = points[j].x - points[i].x
      val dy = points[j].y - points[i].y
      // The clamp prevents a division by zero when an edge has zero length. Such an edge gets a
      // (0, 0) normal, which makes the dot at both of its ends 0, so both ends are marked sharp.
      val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.0001f)
      // Example: the edge from (0,0) to (2,0) has dx = 2, dy = 0 and len = 2, giving the normal
      // (0, -1).
      edgeNx[i] = dy / len
      edgeNy[i] = -dx / len
    }

    // Detect sharp corners at each vertex
    val isSharp = BooleanArray(n)
    for (i in 0 until n) {
      val prev = (i - 1 + n) % n
      val dot = edgeNx[prev] * edgeNx[i] + edgeNy[prev] * edgeNy[i]
      // Example: at a square corner the normals go from (0, -1) to (1, 0), so the dot is 0, below
      // 0.866, and the corner is sharp; normals 20° apart give about 0.94 and stay smooth.
      isSharp[i] = dot < sharpThreshold
    }

    // Compute total perimeter for U mapping (continuous around the whole contour)
    val segmentLengths = FloatArray(n + 1)
    segmentLengths[0] = 0f
    for (i in 0 until n) {
      val j = (i + 1) % n
      val dx = points[j].x - points[i].x
      val dy = points[j].y - points[i].y
      // segmentLengths[i] is the path length from point 0 to point i; a square of side 2 gives 0,
      // 2, 4, 6, 8, so point 1 gets u = 2 / 8 = 0.25.
      segmentLengths[i + 1] = segmentLengths[i] + sqrt(dx * dx + dy * dy)
    }
    // The clamp keeps u finite when all points coincide.
    val totalLength = segmentLengths[n].coerceAtLeast(0.0001f)

    // Vertex slots: for sharp corners we need two separate vertices (incoming/outgoing normals).
    // incoming = vertex used ending the edge BEFORE this point
    // outgoing = vertex used starting the edge AFTER this point
    val wallBase = positions.size / 3
    // A sharp point adds four vertices and a smooth one adds two. For a smooth point, the incoming
    // and outgoing slots hold the same indices.
    val outgoingFront = IntArray(n)
    val outgoingBack = IntArray(n)
    val incomingFront = IntArray(n)
    val incomingBack = IntArray(n)

    var vertIdx = wallBase
    for (i in 0 until n) {
      val p = points[i]
      val u = segmentLengths[i] / totalLength
      val prevEdge = (i - 1 + n) % n

      if (isSharp[i]) {
        // Sharp corner: two vertices per face at the same position,
        // one with the incoming edge's normal and one with the outgoing edge's normal.

        // First boundary vertex — normal of the incoming edge
        incomingFront[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(edgeNx[prevEdge], edgeNy[prevEdge], 0f))
        // V is 1 on the front rim and 0 on the back rim, so the wall texture spans the full depth.
        uvs.addAll(listOf(u, 1f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++
        incomingBack[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(edgeNx[prevEdge], edgeNy[prevEdge], 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++

        // Second boundary vertex — normal of the outgoing edge
        outgoingFront[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(edgeNx[i], edgeNy[i], 0f))
        uvs.addAll(listOf(u, 1f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++
        outgoingBack[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(edgeNx[i], edgeNy[i], 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++
      } else {
        // Smooth vertex: single vertex per face with averaged normal
        val anx = edgeNx[prevEdge] + edgeNx[i]
        val any = edgeNy[prevEdge] + edgeNy[i]
        val alen = sqrt(anx * anx + any * any).coerceAtLeast(0.0001f)
        val smoothNx = anx / alen
        val smoothNy = any / alen
        val fIdx = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(smoothNx, smoothNy, 0f))
        uvs.addAll(listOf(u, 1f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++
        val bIdx = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(smoothNx, smoothNy, 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(0xFFFFFFFF.toInt())
        vertIdx++

        outgoingFront[i] = fIdx
        outgoingBack[i] = bIdx
        incomingFront[i] = fIdx
        incomingBack[i] = bIdx
      }
    }

    // The closing segment ends on copies of point 0's incoming vertices that carry u = 1.
    for (src in listOf(incomingFront[0], incomingBack[0])) {
      positions.addAll(positions.subList(src * 3, src * 3 + 3).toList())
      normals.addAll(normals.subList(src * 3, src * 3 + 3).toList())
      uvs.addAll(listOf(1f, uvs[src * 2 + 1]))
      colors.add(0xFFFFFFFF.toInt())
    }
    incomingFront[0] = vertIdx
    incomingBack[0] = vertIdx + 1
    vertIdx += 2

    // Generate quads (2 triangles each) between consecutive boundary points.
    // Quad for segment i→j uses outgoing slots of i and incoming slots of j.
    for (i in 0 until n) {
      // The modulo closes the ring: the last point's segment joins back to point 0.
      val j = (i + 1) % n

      // Outgoing slots at i and incoming slots at j mean a segment ending at a sharp point only
      // uses vertices that carry that segment's own edge normal, which keeps the corner crisp.
      val fi = outgoingFront[i]
      val fj = incomingFront[j]
      val bi = outgoingBack[i]
      val bj = incomingBack[j]

      // The two triangles split the quad along the fj–bi diagonal; after the final flip in extrude
      // they become (bi, fi, fj) and (bj, bi, fj).
      indices.addAll(listOf(fj, fi, bi))
      indices.addAll(listOf(fj, bi, bj))
    }
  }

  /** Compute bounding box of all outer contours for UV mapping. */
  private fun computeBounds(groups: List<ContourGroup>): Bounds2D {
    // Starting from the extreme values lets the first point set both min and max; with no groups,
    // the box stays inverted at these starting values.
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE

    for (group in groups) {
      // Hole points are skipped; only outer contours set the UV box.
      for (p in group.outer.points) {
        if (p.x < minX) minX = p.x
        if (p.y < minY) minY = p.y
        if (p.x > maxX) maxX = p.x
        if (p.y > maxY) maxY = p.y
      }
    }

    return Bounds2D(minX, minY, maxX, maxY)
  }
}
