/*
 * Builds a panel's geometry on a scene object and, when the config asks for one, a compositor
 * layer that draws from the panel surface's swapchain. Construction replaces the object's mesh
 * using the config's mesh creator, then builds the layer. resize swaps the texture on the first
 * material and rebuilds the layer, and destroy releases the layer. Both rely on the layer setter
 * destroying whatever layer it held before. The scale field outlives each layer and is reapplied
 * to every new one.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.max

class PanelShape(
    scene: Scene,
    val config: PanelShapeConfig,
    var panelSurface: PanelSurface,
    val sceneObject: SceneObject,
) {
  /**
   * Every assignment, including null, first destroys the layer held before, so rebuilding in
   * createLayer or clearing in destroy never leaves an old layer alive.
   */
  var layer: SceneLayer? = null
    set(value) {
      // Destroy previous layer if one exists
      field?.destroy()
      field = value
    }

  /**
   * The value is stored even when no layer exists, so a layer built later picks it up at the end
   * of createLayer.
   */
  var scale = Vector3(1f, 1f, 1f)
    set(value) {
      field = value
      layer?.let { it.scale = value }
    }

  init {
    // A surface without a texture still gets a mesh, drawn with a transparent colour texture.
    val texture = panelSurface.texture ?: SceneTexture(Color.valueOf(Color.TRANSPARENT))
    // Release any mesh the scene object already holds before replacing it
    sceneObject.mesh?.destroy()
    val mesh = (config.generateSceneMeshCreator())(config, texture)
    sceneObject.setSceneMesh(mesh, "panel")
    layer = null
    // If the config has no layer config, no layer is built and the panel is drawn only through its
    // mesh.
    createLayer(config, sceneObject, scene)
  }

  @SpatialSDKExperimentalAPI
  fun resize(scene: Scene, newPanelSurface: PanelSurface) {
    // The texture is replaced only when the new surface has one and the object has a material. The
    // mesh itself is not regenerated, so its size still follows config.
    newPanelSurface.texture?.let { newTexture ->
      val material = sceneObject.materials?.firstOrNull() ?: return@let
      material.albedoTexture = newTexture
    }
    // This must come before createLayer, which reads the swapchain from panelSurface.
    this.panelSurface = newPanelSurface
    createLayer(config, sceneObject, scene)
  }

  private fun createLayer(config: PanelShapeConfig, sceneObject: SceneObject, scene: Scene) {
    val layerConfig = config.layerConfig ?: return
    // Any layer config requires a swapchain on the surface, or this throws.
    val swapchain = panelSurface.swapchain!!
    layer =
        when (layerConfig) {
          is QuadLayerConfig -> {
            SceneQuadLayer(
                scene,
                swapchain,
                config.width,
                config.height,
                config.pivotOffsetWidth,
                config.pivotOffsetHeight,
                config.stereoMode,
                sceneObject)
          }
          is CylinderLayerConfig -> {
            // The radius is raised so that the arc angle width / radius never exceeds π. For
            // example, width 2 and radius 0.5 give a radius of about 0.637 and an angle of π.
            val layerRadius = max(layerConfig.radius, config.width / PI.toFloat())
            val centralHorizontalAngle = config.width / layerRadius
            SceneCylinderLayer(
                scene,
                swapchain,
                layerRadius,
                centralHorizontalAngle,
                config.width / config.height,
                config.pivotOffsetWidth,
                config.pivotOffsetHeight,
                config.stereoMode,
                sceneObject)
          }
          is EquirectLayerConfig -> {
            SceneEquirectLayer(
                scene,
                swapchain,
                layerConfig.radius,
                layerConfig.centralHorizontalAngle,
                layerConfig.upperVerticalAngle,
                layerConfig.lowerVerticalAngle,
                config.pivotOffsetWidth,
                config.pivotOffsetHeight,
                config.stereoMode,
                sceneObject)
          }
          is LayerConfig -> {
            // Derive the layer from the panel shape type
            when (config.panelShapeType) {
              PanelShapeType.QUAD -> {
                SceneQuadLayer(
                    scene,
                    swapchain,
                    config.width,
                    config.height,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject)
              }
              PanelShapeType.CYLINDER -> {
                // Here the floor is width / 2π, so the arc can wrap the full circle. For example,
                // width 2 and radius 0.2 give a radius of about 0.318 and an angle of 2π.
                val cylinderRadius =
                    max(config.radiusForCylinderOrSphere, config.width / (2f * PI.toFloat()))
                val centralHorizontalAngle = config.width / cylinderRadius
                SceneCylinderLayer(
                    scene,
                    swapchain,
                    cylinderRadius,
                    centralHorizontalAngle,
                    config.width / config.height,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject)
              }
              // A half sphere spans π horizontally and runs from -π/2 to π/2 vertically.
              PanelShapeType.EQUIRECT180 -> {
                SceneEquirectLayer(
                    scene,
                    swapchain,
                    config.radiusForCylinderOrSphere,
                    PI.toFloat(),
                    PI.toFloat() / 2f,
                    -PI.toFloat() / 2f,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject)
              }
              // A full sphere spans 2π horizontally with the same vertical range.
              PanelShapeType.EQUIRECT -> {
                SceneEquirectLayer(
                    scene,
                    swapchain,
                    config.radiusForCylinderOrSphere,
                    2f * PI.toFloat(),
                    PI.toFloat() / 2f,
                    -PI.toFloat() / 2f,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject)
              }
            }
          }
          else -> {
            throw IllegalArgumentException("Unknown layer config type")
          }
        }
    // Optional settings override the layer's defaults only when present, and a zIndex of 0 leaves
    // the default in place.
    layerConfig.alphaBlend?.let { layer?.alphaBlend = it }
    layerConfig.colorScaleBias?.let { layer?.setColorScaleBias(it.scale, it.bias) }
    layer?.secure = layerConfig.secure
    layer?.filters = layerConfig.filters
    if (layerConfig.zIndex != 0) {
      layer?.zIndex = layerConfig.zIndex
    }
    layer?.scale = scale
  }

  /**
   * Only the layer is released; the mesh stays on the scene object.
   */
  fun destroy() {
    layer?.destroy()
    layer = null
  }
}
