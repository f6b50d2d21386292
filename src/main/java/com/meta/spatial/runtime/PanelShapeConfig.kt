/*
 * Holds a panel's size, pivot, shape and material settings, and turns them into a function that
 * builds the panel's SceneMesh from a texture. Calling init or generateSceneMeshCreator first
 * resolves the layer settings. That step rewrites alphaMode, panelShader and forceSceneTexture to
 * match the effective blend type, then picks one of four private mesh builders by panelShapeType.
 * The builders read the config passed to them when a mesh is built, so field changes made after
 * selection still show up in later meshes.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.max

open class PanelShapeConfig(
    open var pivotOffsetHeight: Float = 0.5f,
    open var pivotOffsetWidth: Float = 0.5f,
    open var fractionOfScreen: Float = 0.5f,
    open var height: Float = 0.75f,
    open var width: Float = 1f,
    open var radiusForCylinderOrSphere: Float = MAX_RADIUS,
    open var unlit: Boolean = true,
    open var includeGlass: Boolean = true,
    open var stereoMode: StereoMode = StereoMode.None,
    open var alphaMode: AlphaMode = AlphaMode.HOLE_PUNCH,
    open var forceSceneTexture: Boolean = true,
    open var panelShader: String = SceneMaterial.HOLE_PUNCH_PANEL_SHADER,
    open var sceneMeshCreator: ((PanelShapeConfig, SceneTexture) -> SceneMesh)? = null,
    open var layerConfig: LayerConfig? = LayerConfig(),
    open var panelShapeType: PanelShapeType = PanelShapeType.QUAD,
    open var enableTransparent: Boolean = true,
    open var enableLayerFeatheredEdge: Boolean = false,
    open var layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.OPAQUE,
    @Deprecated(message = "Use layerConfig instead") open var enableLayer: Boolean = false,
) {
  companion object {
    const val MAX_RADIUS = 100f
  }

  fun init() {
    generateSceneMeshCreator()
  }

  /**
   * A preset sceneMeshCreator is returned as is, and the layer resolution below is skipped, so
   * fields keep their given values. Otherwise this mutates the config, and repeated calls reach
   * the same state.
   */
  fun generateSceneMeshCreator(): (PanelShapeConfig, SceneTexture) -> SceneMesh {
    if (sceneMeshCreator != null) {
      return sceneMeshCreator!!
    }

    // The deprecated enableLayer flag still works by supplying a default LayerConfig.
    if (enableLayer && layerConfig == null) {
      layerConfig = LayerConfig()
    }

    // Any non-null layerConfig turns the layer path on. The constructor supplies one by default,
    // so a default config always takes this branch.
    if (layerConfig != null) {
      enableLayer = true

      var actualLayerBlendType = layerBlendType
      // OPAQUE plus enableTransparent (both defaults) is treated as MASKED. A default config
      // therefore ends with MASKED_HOLE_PUNCH and the alpha shader. A real opaque layer needs
      // enableTransparent set to false.
      if (layerBlendType == PanelShapeLayerBlendType.OPAQUE && enableTransparent) {
        actualLayerBlendType = PanelShapeLayerBlendType.MASKED
      }

      if (actualLayerBlendType == PanelShapeLayerBlendType.OPAQUE) {
        if (enableLayerFeatheredEdge) {
          alphaMode = AlphaMode.TRANSLUCENT_HOLE_PUNCH
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_EDGE_SHADER
        } else {
          alphaMode = AlphaMode.HOLE_PUNCH
          panelShader = SceneMaterial.HOLE_PUNCH_SHADER
        }
      } else if (actualLayerBlendType == PanelShapeLayerBlendType.MASKED) {
        // Masked and alpha-blended layers both force a scene texture, and a feathered edge swaps
        // in the feather shader.
        forceSceneTexture = true
        alphaMode = AlphaMode.MASKED_HOLE_PUNCH
        panelShader = SceneMaterial.HOLE_PUNCH_PANEL_ALPHA_SHADER
        if (enableLayerFeatheredEdge) {
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_FEATHER_SHADER
        }
      } else if (actualLayerBlendType == PanelShapeLayerBlendType.ALPHA_BLEND) {
        forceSceneTexture = true
        alphaMode = AlphaMode.TRANSLUCENT_HOLE_PUNCH
        panelShader = SceneMaterial.HOLE_PUNCH_PANEL_ALPHA_SHADER
        if (enableLayerFeatheredEdge) {
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_FEATHER_SHADER
        }
      } else {
        // Any other blend type is only logged, and the material fields keep their previous values.
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, SpatialLogger.Category.PANEL)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              SpatialLogger.Category.PANEL,
              "SPATIAL",
              "Invalid overlay blend type",
              emptyMap(),
          )
        }
      }
    }

    // Exhaustive over PanelShapeType, so every shape maps to one builder.
    return when (panelShapeType) {
      PanelShapeType.QUAD -> quadMeshCreator
      PanelShapeType.CYLINDER -> cylinderMeshCreator
      PanelShapeType.EQUIRECT -> equirectMeshCreator
      PanelShapeType.EQUIRECT180 -> equirect180MeshCreator
    }
  }

  /**
   * With glass, the panel gets a second, fully transparent additive material. Without glass, it is
   * a much thinner box with a single material.
   */
  private val quadMeshCreator: (PanelShapeConfig, SceneTexture) -> SceneMesh = { config, texture ->
    if (config.includeGlass) {
      SceneMesh.panel(
          config.panelPositionMin(),
          config.panelPositionMax(),
          Vector3(0.01f, 0.01f, 0.0002f),
          config.panelSceneMaterial(texture),
          SceneMaterial(SceneTexture(Color.valueOf(0f, 0f, 0f, 0f)), AlphaMode.ADDITIVE),
      )
    } else {
      SceneMesh.box(
          config.boxPositionMin(), config.boxPositionMax(), config.panelSceneMaterial(texture))
    }
  }

  private val cylinderMeshCreator:
      (PanelShapeConfig, SceneTexture) -> SceneMesh =
      { config, screenTexture ->
        val effectiveRadius =
            max(config.radiusForCylinderOrSphere, config.width / (PI * 2f).toFloat())
        val circumference = PI.toFloat() * effectiveRadius * 2f
        SceneMesh.cylinderSurface(
            effectiveRadius,
            config.height,
            config.width / circumference,
            SceneMaterial(screenTexture, config.alphaMode, config.panelShader).apply {
              // The screen is drawn front-sided only, while a separate back-sided translucent
              // white material covers the reverse side.
              unlit = config.unlit
              stereoMode = config.stereoMode
              sidedness = MaterialSidedness.FRONT_SIDED
            },
            SceneMaterial(SceneTexture(Color.valueOf(1f, 1f, 1f, 0.8f)), AlphaMode.TRANSLUCENT)
                .apply {
                  unlit = config.unlit
                  sidedness = MaterialSidedness.BACK_SIDED
                },
        )
      }

  /**
   * Full sphere, spanning 2π horizontally and from π/2 down to -π/2 vertically.
   */
  private val equirectMeshCreator: (PanelShapeConfig, SceneTexture) -> SceneMesh = { config, tex ->
    SceneMesh.equirectSurface(
        config.radiusForCylinderOrSphere,
        2f * PI.toFloat(),
        (PI / 2f).toFloat(),
        -(PI / 2f).toFloat(),
        SceneMaterial(tex, config.alphaMode, config.panelShader).apply {
          unlit = config.unlit
          stereoMode = config.stereoMode
        },
    )
  }

  /**
   * Same vertical span as the full sphere but only π horizontally, a half sphere.
   */
  private val equirect180MeshCreator: (PanelShapeConfig, SceneTexture) -> SceneMesh =
      { config, tex ->
        SceneMesh.equirectSurface(
            config.radiusForCylinderOrSphere,
            PI.toFloat(),
            (PI / 2f).toFloat(),
            -(PI / 2f).toFloat(),
            SceneMaterial(tex, config.alphaMode, config.panelShader).apply {
              unlit = config.unlit
              stereoMode = config.stereoMode
            },
        )
      }

  /**
   * Pivot offsets are fractions of the size measured from the minimum edge. Example: width 1 with
   * pivotOffsetWidth 0.5 gives x from -0.5 to 0.5, and an offset of 0 puts the left edge at the
   * origin.
   */
  private fun panelPositionMin() =
      Vector3(width * -pivotOffsetWidth, height * -pivotOffsetHeight, -1e-3f)

  private fun panelPositionMax() =
      Vector3(width * (1 - pivotOffsetWidth), height * (1 - pivotOffsetHeight), 1e-3f)

  /**
   * Same extents as the panel but with ±1e-5 depth instead of ±1e-3.
   */
  private fun boxPositionMin() =
      Vector3(width * -pivotOffsetWidth, height * -pivotOffsetHeight, -1e-5f)

  private fun boxPositionMax() =
      Vector3(width * (1 - pivotOffsetWidth), height * (1 - pivotOffsetHeight), 1e-5f)

  private fun panelSceneMaterial(screenTexture: SceneTexture): SceneMaterial {
    val ret = SceneMaterial(screenTexture, alphaMode, panelShader)
    ret.unlit = unlit
    ret.stereoMode = stereoMode
    // alpha-blended panels without a layer use the preprocess sort order
    if (layerBlendType == PanelShapeLayerBlendType.ALPHA_BLEND && !enableLayer && layerConfig == null) {
      ret.sortOrder = SortOrder.PREPROCESS
    }
    return ret
  }
}
