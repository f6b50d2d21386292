/*
 * Builds the meshes and custom-shader materials for panel interaction handles: a flat square for
 * edges, an uncapped 90° arc for grab corners and a 55° arc with semicircular end caps for resize
 * corners. Each public builder creates its material, gives it translucent, non-depth-writing,
 * double-sided render state and sets every declared shader attribute to a zero vector. It then
 * passes the material to SceneMesh.quad or to createCornerArcMesh. createCornerArcMesh fills flat
 * position, normal, UV, color and index arrays through running write cursors and hands them to
 * SceneMesh.meshWithMaterials as a single material range.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.MaterialSidedness
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Factory object for creating procedural mesh geometry for ISDK panel interaction handles.
 * This object provides pre-configured SceneMesh instances with appropriate materials for different handle primitive types
 * (edge handles, corner handles, etc.) with all necessary material attributes and shader configurations.
 */
internal object IsdkPanelHandleMeshCreator {

  /**
   * Creates a procedural mesh for grab handle edge geometry with transparent material.
   * The mesh is a simple quad (-0.5 to 0.5 in X and Y) with custom shader material
   * that supports transparency, double-sided rendering, and various shader parameters
   * like color factors, cursor state, highlight parameters, and fade parameters.
   *
   * @return SceneMesh configured for grab handle edges with custom shader material
   */
  fun createGrabbableEdgeMesh(): SceneMesh {
    // Declares four Vector4 shader inputs; the setAttribute calls below use exactly these names.
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_edge",
            arrayOf(
                SceneMaterialAttribute("colorFactor", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("fadeParams", SceneMaterialDataType.Vector4),
            ),
        )

    // Translucent sorting and blending with depth writes off let the handle blend over what lies
    // behind it without hiding other translucent geometry, and double-sided faces keep it visible
    // from either side.
    material.sortOrder = SortOrder.TRANSLUCENT
    material.blendMode = BlendMode.TRANSLUCENT
    material.depthWrite = DepthWrite.DISABLE
    material.sidedness = MaterialSidedness.DOUBLE_SIDED

    // Each attribute starts as Vector4(0f), so any non-zero color, cursor, highlight or fade state
    // must come from later updates to this material.
    material.setAttribute("colorFactor", Vector4(0f))

    material.setAttribute("cursorState", Vector4(0f))

    material.setAttribute("highlightParams", Vector4(0f))

    material.setAttribute("fadeParams", Vector4(0f))

    // Corners at (-0.5, -0.5) and (0.5, 0.5) give a 1 × 1 square in the XY plane centred on the
    // origin.
    return SceneMesh.quad(
        Vector3(-0.5f, -0.5f, 0f),
        Vector3(0.5f, 0.5f, 0f),
        material,
    )
  }

  /**
   * Creates a procedural mesh for grab handle corner arc geometry with specialized material.
   * The mesh is a curved arc shape using the corner arc mesh generator with specific parameters
   * (90° arc, 2.5mm thickness, 2cm inner radius, 10 segments). The material supports color with
   * alpha fading and highlight effects.
   *
   * @return SceneMesh configured for grab handle corners with custom shader material
   */
  fun createGrabbableCornerMesh(): SceneMesh {
    // Same inputs as the edge material except fadeParams, which this shader does not declare.
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_corner",
            arrayOf(
                SceneMaterialAttribute("colorFactor", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
            ),
        )
    // Same translucent, non-depth-writing, double-sided state as the edge material.
    material.sortOrder = SortOrder.TRANSLUCENT
    material.blendMode = BlendMode.TRANSLUCENT
    material.depthWrite = DepthWrite.DISABLE
    material.sidedness = MaterialSidedness.DOUBLE_SIDED
    material.setAttribute("colorFactor", Vector4(0f))
    material.setAttribute("cursorState", Vector4(0f))
    material.setAttribute("highlightParams", Vector4(0f))
    // A 90° span starts at (90° − 90°)/2 = 0°, so the arc runs from the +X axis to the +Y axis
    // between radii 0.02 and 0.0225; without caps that is 22 vertices and 60 indices.
    return createCornerArcMesh(
        arcDegrees = 90f,
        thickness = 0.0025f,
        innerRadius = 0.02f,
        segments = 10,
        material = material,
    )
  }

  /**
   * Creates a procedural mesh for resize corner handles with rounded end caps.
   * The mesh is an arc with capped ends for visual clarity when dragging.
   *
   * @return SceneMesh configured for resize corner handles with custom shader material
   */
  fun createResizeCornerMesh(): SceneMesh {
    // Only color and thickness are declared for this shader.
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_corner",
            arrayOf(
                SceneMaterialAttribute("color", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("thickness", SceneMaterialDataType.Vector4),
            ),
        )

    material.sortOrder = SortOrder.TRANSLUCENT
    material.blendMode = BlendMode.TRANSLUCENT
    material.depthWrite = DepthWrite.DISABLE
    material.sidedness = MaterialSidedness.DOUBLE_SIDED

    material.setAttribute("color", Vector4(0f))
    material.setAttribute("thickness", Vector4(0f))

    // A 55° span starts at (90° − 55°)/2 = 17.5° and ends at 72.5°, between radii 0.035 and 0.039,
    // with caps of radius 0.002; 10 arc and 10 cap segments give 22 + 24 = 46 vertices and 60 + 60
    // = 120 indices.
    return createCornerArcMesh(
        arcDegrees = 55f,
        thickness = 0.004f,
        innerRadius = 0.035f,
        segments = 10,
        material = material,
        roundedCorners = true,
    )
  }

  /**
   * Creates a procedural mesh for corner arc geometry that forms a curved shape
   * suitable for corner handles. The arc is centered at 45° and extends from
   * 45° - arcDegrees/2 to 45° + arcDegrees/2, creating symmetric curves
   * for corner handles.
   *
   * @param arcDegrees Total arc span angle in degrees
   * @param thickness Radial thickness of the arc in meters
   * @param innerRadius Inner radius from center in meters
   * @param segments Number of line segments for arc curve (higher = smoother)
   * @param material Material to apply to the generated mesh
   * @param roundedCorners Whether to include rounded end caps for resize handles
   * @param capSegments Number of segments for each end cap semicircle (higher = smoother)
   * @return SceneMesh with curved geometry suitable for corner handles
   */
  fun createCornerArcMesh(
      arcDegrees: Float,
      thickness: Float,
      innerRadius: Float,
      segments: Int = 10,
      material: SceneMaterial,
      roundedCorners: Boolean = false,
      capSegments: Int = 10,
  ): SceneMesh {
    val arcRadians = Math.toRadians(arcDegrees.toDouble()).toFloat()
    val arcCenterRadians = (Math.PI / 2).toFloat() // 90° in radians; the arc is centered at half of it
    // Example: arcDegrees 55 gives (90° − 55°)/2 = 17.5°, so the arc covers 17.5° to 72.5°.
    val startAngleRadians = (arcCenterRadians - arcRadians) / 2
    // Caps are centred on centerRadius with radius thickness/2, so each cap's rim meets both the
    // inner and the outer arc edge.
    val outerRadius = innerRadius + thickness
    val centerRadius = innerRadius + thickness / 2
    val capRadius = thickness / 2

    // Each arc step adds one inner and one outer vertex. Each cap adds a pivot plus capSegments +
    // 1 rim vertices, and the 2 + (capSegments + 1) × 2 term counts both caps at once.
    val arcVertexCount = (segments + 1) * 2
    val capVertexCount =
        if (roundedCorners) {
          2 + (capSegments + 1) * 2
        } else 0
    val totalVertexCount = arcVertexCount + capVertexCount

    // Each arc segment is a quad of two triangles (6 indices); each cap is a fan of capSegments
    // triangles, counted twice for the two caps.
    val arcIndexCount = segments * 6
    val capIndexCount = if (roundedCorners) capSegments * 2 * 3 else 0
    val totalIndexCount = arcIndexCount + capIndexCount

    // Positions and normals take 3 floats per vertex and UVs take 2; these sizes must match
    // exactly what the generation below writes, or a write goes out of bounds.
    val vertexPositions = FloatArray(totalVertexCount * 3)
    val vertexNormals = FloatArray(totalVertexCount * 3)
    val textureCoordinates = FloatArray(totalVertexCount * 2)
    // Every vertex color is -1, an Int with all 32 bits set.
    val vertexColors = IntArray(totalVertexCount) { -1 }
    val indices = IntArray(totalIndexCount)
    // These four counters are write cursors into their arrays, while vertexIndex counts emitted
    // vertices so that index values can refer to them.
    var positionIndex = 0
    var normalIndex = 0
    var textureCoordinateIndex = 0
    var indexIndex = 0
    var vertexIndex = 0

    // The start cap is written first, so its vertices take indices 0 to capSegments + 1 and the
    // arc vertices follow them.
    if (roundedCorners) {
      // Generate start cap (semicircle in XY plane, from 180° to 360° relative to the start angle).
      // The world-space radial direction at the start angle is (cos θ, sin θ, 0) and the arc's
      // tangent is (−sin θ, cos θ, 0); U maps to the radial axis and V radiates
      // outward from the edge.
      val startCapCenterX = cos(startAngleRadians) * centerRadius
      val startCapCenterY = sin(startAngleRadians) * centerRadius
      // Unit radial direction at the start angle, used below to project rim offsets onto the U
      // axis.
      val capMidRadialU = cos(startAngleRadians)
      val capMidRadialV = sin(startAngleRadians)
      val capMidOutwardU = -sin(startAngleRadians)
      val capMidOutwardV = cos(startAngleRadians)

      // Center vertex (pivot).
      vertexPositions[positionIndex++] = startCapCenterX
      vertexPositions[positionIndex++] = startCapCenterY
      vertexPositions[positionIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 1f
      // The pivot gets U 0.5 and V −0.5, midway between the rim's V of −1 and the arc's V, which
      // starts at 0.
      textureCoordinates[textureCoordinateIndex++] = 0.5f
      textureCoordinates[textureCoordinateIndex++] = -0.5f

      // Sweeping π from startAngle + π goes from the inward radial (the inner edge) through the
      // backward tangent to the outward radial (the outer edge), so the cap bulges out before the
      // arc begins.
      val capStartAngleRadians = startAngleRadians + PI.toFloat()
      for (segmentIndex in 0..capSegments) {
        val t = segmentIndex.toFloat() / capSegments
        val angle = capStartAngleRadians + PI.toFloat() * t
        val x = startCapCenterX + cos(angle) * capRadius
        val y = startCapCenterY + sin(angle) * capRadius
        vertexPositions[positionIndex++] = x
        vertexPositions[positionIndex++] = y
        vertexPositions[positionIndex++] = 0f
        vertexNormals[normalIndex++] = 0f
        vertexNormals[normalIndex++] = 0f
        vertexNormals[normalIndex++] = 1f
        val dx = x - startCapCenterX
        val dy = y - startCapCenterY
        // Dividing the radial projection by thickness and adding 0.5 maps the inner edge (offset
        // −thickness/2) to U 0 and the outer edge to U 1, matching the arc's U values.
        val uAlongMidRadius = dx * capMidRadialU + dy * capMidRadialV
        val semicircleUvu = (uAlongMidRadius / thickness) + 0.5f
        // Rim points lie capRadius from the centre, so radialDistance is 1 up to rounding and
        // every rim vertex gets V −1.
        val radialDistance = sqrt(dx * dx + dy * dy) / capRadius
        val semicircleUvv = -0.5f - 0.5f * radialDistance
        textureCoordinates[textureCoordinateIndex++] = semicircleUvu.toFloat()
        textureCoordinates[textureCoordinateIndex++] = semicircleUvv
      }

      // Fan triangles (pivot, rim k, rim k+1): rim vertices sit at vertexIndex + 1 through
      // vertexIndex + capSegments + 1, so k runs from 1 to capSegments.
      for (segmentIndex in 1..capSegments) {
        indices[indexIndex++] = vertexIndex
        indices[indexIndex++] = vertexIndex + segmentIndex
        indices[indexIndex++] = vertexIndex + segmentIndex + 1
      }
      // Moves past the pivot and the capSegments + 1 rim vertices.
      vertexIndex += capSegments + 2
    }

    // Generate main arc.
    val arcVertexIndexStart = vertexIndex
    // The inner vertex (U 0) is written before the outer one (U 1), so within the arc block even
    // offsets are inner and odd offsets are outer; V rises from 0 at the start angle to 1 at the
    // end.
    for (segmentIndex in 0..segments) {
      val t = segmentIndex.toFloat() / segments
      val angle = startAngleRadians + arcRadians * t
      val cosAngle = cos(angle)
      val sinAngle = sin(angle)

      vertexPositions[positionIndex++] = cosAngle * innerRadius
      vertexPositions[positionIndex++] = sinAngle * innerRadius
      vertexPositions[positionIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 1f
      textureCoordinates[textureCoordinateIndex++] = 0f
      textureCoordinates[textureCoordinateIndex++] = t

      vertexPositions[positionIndex++] = cosAngle * outerRadius
      vertexPositions[positionIndex++] = sinAngle * outerRadius
      vertexPositions[positionIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 1f
      textureCoordinates[textureCoordinateIndex++] = 1f
      textureCoordinates[textureCoordinateIndex++] = t
    }
    // Quad i uses inner i, outer i, inner i+1 and outer i+1 (base to base + 3), split into
    // triangles (base, base+1, base+2) and (base+1, base+3, base+2).
    for (segmentIndex in 0 until segments) {
      val baseVertex = arcVertexIndexStart + segmentIndex * 2
      indices[indexIndex++] = baseVertex
      indices[indexIndex++] = baseVertex + 1
      indices[indexIndex++] = baseVertex + 2
      indices[indexIndex++] = baseVertex + 1
      indices[indexIndex++] = baseVertex + 3
      indices[indexIndex++] = baseVertex + 2
    }
    // Moves past the arc so that the end cap's pivot index follows the last outer vertex.
    vertexIndex += arcVertexCount

    // Generate end cap (semicircle in XY plane, from 0° to 180° relative to the end angle).
    if (roundedCorners) {
      // World-space radial at the end angle. U maps to this axis; V radiates outward from the
      // arc's end edge.
      val endCapCenterX = cos(startAngleRadians + arcRadians) * centerRadius
      val endCapCenterY = sin(startAngleRadians + arcRadians) * centerRadius
      val capMidRadialU = cos(startAngleRadians + arcRadians)
      val capMidRadialV = sin(startAngleRadians + arcRadians)

      // Center vertex (pivot).
      vertexPositions[positionIndex++] = endCapCenterX
      vertexPositions[positionIndex++] = endCapCenterY
      vertexPositions[positionIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 0f
      vertexNormals[normalIndex++] = 1f
      textureCoordinates[textureCoordinateIndex++] = 0.5f
      textureCoordinates[textureCoordinateIndex++] = -0.5f

      // Sweeping π from the end angle itself goes from the outer edge (U 1) through the forward
      // tangent to the inner edge (U 0), so this cap bulges past the arc's end.
      val capStartAngleRadians = startAngleRadians + arcRadians
      for (segmentIndex in 0..capSegments) {
        val t = segmentIndex.toFloat() / capSegments
        val angle = capStartAngleRadians + PI.toFloat() * t
        val x = endCapCenterX + cos(angle) * capRadius
        val y = endCapCenterY + sin(angle) * capRadius
        vertexPositions[positionIndex++] = x
        vertexPositions[positionIndex++] = y
        vertexPositions[positionIndex++] = 0f
        vertexNormals[normalIndex++] = 0f
        vertexNormals[normalIndex++] = 0f
        vertexNormals[normalIndex++] = 1f
        val dx = x - endCapCenterX
        val dy = y - endCapCenterY
        val uAlongMidRadius = dx * capMidRadialU + dy * capMidRadialV
        val semicircleUvu = (uAlongMidRadius / thickness) + 0.5f
        val radialDistance = sqrt(dx * dx + dy * dy) / capRadius
        val semicircleUvv = -0.5f - 0.5f * radialDistance
        textureCoordinates[textureCoordinateIndex++] = semicircleUvu.toFloat()
        textureCoordinates[textureCoordinateIndex++] = semicircleUvv
      }

      // Same fan layout as the start cap; vertexIndex is not advanced afterwards because no
      // geometry follows.
      for (segmentIndex in 1..capSegments) {
        indices[indexIndex++] = vertexIndex
        indices[indexIndex++] = vertexIndex + segmentIndex
        indices[indexIndex++] = vertexIndex + segmentIndex + 1
      }
    }

    // The single range [0, totalIndexCount) assigns every index to the one material in the array.
    return SceneMesh.meshWithMaterials(
        vertexPositions,
        vertexNormals,
        textureCoordinates,
        vertexColors,
        indices,
        intArrayOf(0, totalIndexCount),
        arrayOf(material),
        false,
    )
  }
}
