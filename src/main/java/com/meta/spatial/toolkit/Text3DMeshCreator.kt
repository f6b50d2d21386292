/*
 * Builds an extruded 3D text mesh from a URI's query parameters, each falling back to a default
 * when missing or unparsable. Every character is laid out with a Paint at a fixed large pixel
 * size. Its contours come from a shared glyph cache and are shifted by the running advance, and
 * all of them go to TextExtruder together. The mesh and its material are then assembled on the
 * main dispatcher, and empty text instead yields a single degenerate triangle.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.runtime.SceneMesh
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object Text3DMeshCreator {
  // Render text at a large internal font size and scale down by fontSizeMeters/INTERNAL_FONT_SIZE_PX
  // at the end.
  private const val INTERNAL_FONT_SIZE_PX = 512f

  // Cap on glyph cache entries. On overflow, the cache is cleared entirely.
  private const val MAX_CACHE_SIZE = 512

  /**
   * Contours are cached already multiplied by scaleFactor, so fontSizeMeters must be part of the
   * key; otherwise a glyph first cached at one size would be reused at the wrong scale.
   */
  private data class GlyphCacheKey(
      val char: String,
      val fontFamily: String,
      val fontSizeMeters: Float,
      val curveSegments: Int,
  )

  private val glyphCache = ConcurrentHashMap<GlyphCacheKey, List<ContourGroup>>()

  suspend fun createText3DMesh(
      entity: Entity,
      uri: Uri,
      ctx: Context,
  ): SceneMesh {
    val text = uri.getQueryParameter("text") ?: ""
    val fontSizeMeters = uri.getQueryParameter("fontSize")?.toFloatOrNull() ?: 0.1f
    val depth = uri.getQueryParameter("depth")?.toFloatOrNull() ?: 0.02f
    val fontFamily = uri.getQueryParameter("fontFamily") ?: "sans-serif"
    val letterSpacing = uri.getQueryParameter("letterSpacing")?.toFloatOrNull() ?: 0.0f
    /**
     * Forcing at least 1 keeps the tolerance division finite: 4 segments give 512 / 64 = 8 px,
     * about 0.0016 m at a 0.1 m font.
     */
    val curveSegments = (uri.getQueryParameter("curveSegments")?.toIntOrNull() ?: 4).coerceAtLeast(1)

    if (text.isEmpty()) {
      return createEmptyMesh(entity, ctx)
    }

    // Paint used for text measurement (kerning offsets) and glyph extraction.
    val paint = Paint()
    paint.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
    paint.textSize = INTERNAL_FONT_SIZE_PX
    paint.isAntiAlias = true
    /**
     * The size check avoids dividing by zero; for example 0.01 m spacing on a 0.1 m font becomes
     * 0.1 em.
     */
    if (letterSpacing != 0f && fontSizeMeters > 0f) {
      // Android letterSpacing is in em units
      paint.letterSpacing = letterSpacing / fontSizeMeters
    }

    /**
     * At the 0.1 m default this is about 0.000195 m per pixel.
     */
    val scaleFactor = fontSizeMeters / INTERNAL_FONT_SIZE_PX

    // Flattening tolerance: constant in canvas-pixel units (INTERNAL_FONT_SIZE_PX). Since we scale
    // down by scaleFactor at the end, world-space error becomes
    // approximately INTERNAL_FONT_SIZE_PX / (16 * curveSegments) * scaleFactor meters.
    val tolerance = INTERNAL_FONT_SIZE_PX / (16f * curveSegments)

    // Per-character advance widths for kerning offsets (in pixel units at INTERNAL_FONT_SIZE_PX)
    val advanceWidths = FloatArray(text.length)
    /**
     * Widths are measured over the whole string in pixels, so they include letter spacing and are
     * scaled to meters only when applied.
     */
    paint.getTextWidths(text, advanceWidths)

    val allContourGroups = mutableListOf<ContourGroup>()
    var cursorX = 0f

    var i = 0
    while (i < text.length) {
      // A character outside the basic plane is one glyph made of two chars (a surrogate pair).
      val end = i + Character.charCount(text.codePointAt(i))
      val c = text.substring(i, end)

      // Get or extract glyph contours
      val key = GlyphCacheKey(c, fontFamily, fontSizeMeters, curveSegments)
      val glyphContours =
          glyphCache.computeIfAbsent(key) {
            TextOutlineExtractor.extractSingleGlyphContours(paint, c, tolerance, scaleFactor)
          }

      if (glyphContours.isNotEmpty()) {
        val offset = TextOutlineExtractor.offsetContourGroups(glyphContours, cursorX * scaleFactor)
        allContourGroups.addAll(offset)
      }

      // The cursor advances even when a glyph has no contours, so spaces still take up width.
      for (k in i until end) cursorX += advanceWidths[k]
      i = end
    }

    // Bound cache memory.
    if (glyphCache.size > MAX_CACHE_SIZE) glyphCache.clear()

    // Extrude
    val geometry = TextExtruder.extrude(allContourGroups, depth)

    /**
     * Only the component and material work runs on the main dispatcher; the glyph extraction and
     * extrusion above run in the caller's context.
     */
    return withContext(Dispatchers.Main) {
      val cm = requireNotNull(EntityContext.getComponentManager())
      val materialTypeID = cm.typeID(Material::class)
      val pool = entity.dataModel.getOrCreatePool<Material>(Material::class)
      // A borrowed pool component is filled from the entity, or a default Material is used, and it
      // is recycled once the scene material exists.
      val materialComponent =
          entity.tryReadIntoComponent(pool.borrow(entity.id), materialTypeID) ?: Material()
      val sceneMaterial = materialComponent.generateSceneMaterial(entity, ctx)
      materialComponent.recycle()
      // One submesh covers the whole index range with the single material.
      SceneMesh.meshWithMaterials(
          geometry.positions,
          geometry.normals,
          geometry.uvs,
          geometry.colors,
          geometry.indices,
          intArrayOf(0, geometry.indices.size),
          arrayOf(sceneMaterial),
          true)
    }
  }

  /**
   * A zero-area triangle at the origin with +Z normals still carries the entity's material through
   * the same path as real text.
   */
  private suspend fun createEmptyMesh(entity: Entity, ctx: Context): SceneMesh {
    return withContext(Dispatchers.Main) {
      val cm = requireNotNull(EntityContext.getComponentManager())
      val materialTypeID = cm.typeID(Material::class)
      val pool = entity.dataModel.getOrCreatePool<Material>(Material::class)
      val materialComponent =
          entity.tryReadIntoComponent(pool.borrow(entity.id), materialTypeID) ?: Material()
      val sceneMaterial = materialComponent.generateSceneMaterial(entity, ctx)
      materialComponent.recycle()
      SceneMesh.meshWithMaterials(
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f),
          intArrayOf(-1, -1, -1),
          intArrayOf(0, 1, 2),
          intArrayOf(0, 3),
          arrayOf(sceneMaterial),
          false)
    }
  }
}
