/*
 * Wraps a material held by the engine behind its handle: a shader with its albedo texture and
 * render state. Each setting is sent to the engine as it is assigned, and the last value stays
 * readable here. Materials come from a texture and alpha mode, from a custom shader with declared
 * attributes, or wrap a handle the engine reports for a mesh or scene object.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector4

@DoNotStripNative
@HoldsNativeHandle
class SceneMaterial(val handle: Long) {

  /** The material keeps its texture referenced, so the texture lives as long as it does. */
  constructor(
      texture: SceneTexture,
      alphaMode: AlphaMode = AlphaMode.OPAQUE,
      shader: String = DEFAULT_SHADER,
  ) : this(nativeCreate(texture.handle, alphaMode.mode, shader)) {
    albedoTexture = texture
  }

  var albedoTexture: SceneTexture? = null
    set(value) {
      field = value
      nativeSetAlbedoTexture(handle, value?.handle ?: 0L)
    }

  var albedoColor: Color = Color.valueOf(Color.WHITE)
    set(value) {
      field = value
      nativeSetAlbedoColor(handle, value.red(), value.green(), value.blue(), value.alpha())
    }

  var unlit: Boolean = false
    set(value) {
      field = value
      nativeSetUnlit(handle, value)
    }

  var stereoMode: StereoMode = StereoMode.None
    set(value) {
      field = value
      nativeSetStereoMode(handle, value.ordinal)
    }

  var sortOrder: SortOrder = SortOrder.OPAQUE
    set(value) {
      field = value
      nativeSetSortOrder(handle, value.ordinal)
    }

  var blendMode: BlendMode = BlendMode.OPAQUE
    set(value) {
      field = value
      nativeSetBlendMode(handle, value.ordinal)
    }

  var depthWrite: DepthWrite = DepthWrite.ENABLE
    set(value) {
      field = value
      nativeSetDepthWrite(handle, value.ordinal)
    }

  var sidedness: MaterialSidedness = MaterialSidedness.FRONT_SIDED
    set(value) {
      field = value
      nativeSetSidedness(handle, value.ordinal)
    }

  /** Sets a custom shader attribute declared when the material was made. */
  fun setAttribute(name: String, value: Vector4) {
    nativeSetAttribute(handle, name, value.x, value.y, value.z, value.w)
  }

  /** Texture repeat counts and offsets in u and v. */
  fun setRepeat(repeatU: Float, repeatV: Float, offsetU: Float, offsetV: Float) {
    nativeSetRepeat(handle, repeatU, repeatV, offsetU, offsetV)
  }

  fun setRoughnessMetallicness(roughness: Float, metallic: Float) {
    nativeSetRoughnessMetallicness(handle, roughness, metallic)
  }

  /** Shows only the UV rectangle starting at (left, top) with the given width and height. */
  fun setCropUV(left: Float, top: Float, width: Float, height: Float) {
    nativeSetCropUV(handle, left, top, width, height)
  }

  private external fun nativeSetAlbedoTexture(material: Long, texture: Long)

  private external fun nativeSetAlbedoColor(material: Long, r: Float, g: Float, b: Float, a: Float)

  private external fun nativeSetUnlit(material: Long, unlit: Boolean)

  private external fun nativeSetStereoMode(material: Long, stereoMode: Int)

  private external fun nativeSetSortOrder(material: Long, sortOrder: Int)

  private external fun nativeSetBlendMode(material: Long, blendMode: Int)

  private external fun nativeSetDepthWrite(material: Long, depthWrite: Int)

  private external fun nativeSetSidedness(material: Long, sidedness: Int)

  private external fun nativeSetAttribute(
      material: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeSetRepeat(
      material: Long,
      repeatU: Float,
      repeatV: Float,
      offsetU: Float,
      offsetV: Float,
  )

  private external fun nativeSetRoughnessMetallicness(material: Long, roughness: Float, metallic: Float)

  private external fun nativeSetCropUV(
      material: Long,
      left: Float,
      top: Float,
      width: Float,
      height: Float,
  )

  companion object {
    /** An empty shader name selects the engine's default lit shader. */
    const val DEFAULT_SHADER = ""
    const val UNLIT_SHADER = "data/shaders/spatial/unlit"
    /** Cuts a hole to passthrough wherever the panel is drawn. */
    const val HOLE_PUNCH_SHADER = "data/shaders/spatial/hole_punch"
    const val HOLE_PUNCH_PANEL_SHADER = "data/shaders/spatial/hole_punch_panel"
    const val HOLE_PUNCH_PANEL_EDGE_SHADER = "data/shaders/spatial/hole_punch_panel_edge"
    const val HOLE_PUNCH_PANEL_ALPHA_SHADER = "data/shaders/spatial/hole_punch_panel_alpha"
    const val HOLE_PUNCH_PANEL_FEATHER_SHADER = "data/shaders/spatial/hole_punch_panel_feather"

    /** A material for the given shader, whose attributes are then set with setAttribute. */
    fun custom(shader: String, attributes: Array<SceneMaterialAttribute>): SceneMaterial =
        SceneMaterial(
            nativeCreateCustom(
                shader,
                Array(attributes.size) { attributes[it].name },
                IntArray(attributes.size) { attributes[it].type.ordinal }))

    /** A material that draws nothing but depth, for occluding what lies behind it. */
    fun depthOnly(writeDepth: Boolean): SceneMaterial = SceneMaterial(nativeCreateDepthOnly(writeDepth))

    @JvmStatic private external fun nativeCreate(texture: Long, alphaMode: Int, shader: String): Long

    @JvmStatic
    private external fun nativeCreateCustom(
        shader: String,
        attributeNames: Array<String>,
        attributeTypes: IntArray,
    ): Long

    @JvmStatic private external fun nativeCreateDepthOnly(writeDepth: Boolean): Long
  }
}
