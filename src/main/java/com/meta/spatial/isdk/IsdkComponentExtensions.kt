/*
 * Keeps an entity's ISDK panel components in step with the shape of its PanelSceneObject.
 * createIsdkComponents adds IsdkPanelDimensions for quad and cylinder panels when it is missing,
 * then calls updateIsdkComponentProperties. That function reads size, pivot and radius from the
 * shape config and writes only changed values into IsdkPanelDimensions and IsdkCurvedPanel.
 * cylinderRadiusToFovDegrees turns a cylinder's arc width into the angle the arc covers.
 */
package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeConfig
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.panel.shapeType
import kotlin.math.max
import kotlin.math.min

/**
 * Dividing half the width by π·radius gives width over the full circumference, which is clamped to
 * [0, 1] and scaled to degrees. For example, width 1 and radius 1 give about 0.159, or about 57.3
 * degrees, and a positive width with radius 0 clamps to 360.
 */
fun cylinderRadiusToFovDegrees(width: Float, radius: Float): Float {
  val radiansCircumference = Math.PI.toFloat() * radius
  val angleFov = (0.5f * width) / radiansCircumference
  val percentage = min(max(angleFov, 0f), 1f)
  return 360f * percentage
}

fun PanelSceneObject.updateIsdkComponentProperties(entity: Entity) {
  val panel = this
  // Check if this is a valid spatial panel entity.
  val panelDimensions =
      entity
          .tryGetComponent<IsdkPanelDimensions>()
          ?: return

  // Without an IsdkCurvedPanel component a fallback instance is used, and it is written to the
  // entity only if the computed field of view differs from its own.
  val panelCurvature = entity.tryGetComponent<IsdkCurvedPanel>() ?: IsdkCurvedPanel(0.0f)

  var panelWidth = panelDimensions.dimensions.x
  var panelHeight = panelDimensions.dimensions.y
  var pivotOffset = panelDimensions.localOffset
  var newFovDegrees = panelCurvature.fieldOfView
  val shapeConfig = panel.getPanelShapeConfig()

  if (panel.shapeType == PanelShapeType.QUAD) {
    if (shapeConfig is PanelShapeConfig) {
      panelWidth = shapeConfig.width
      panelHeight = shapeConfig.height
      // This uses the panelWidth and panelHeight just taken from the config, so a pivot fraction
      // of 0.5 gives offset 0 and a fraction of 0 on width 2 gives -1.
      pivotOffset =
          Vector2(
              (shapeConfig.pivotOffsetWidth - 0.5f) * panelWidth,
              (shapeConfig.pivotOffsetHeight - 0.5f) * panelHeight)
    } else {
      Log.w(
          "ISDK",
          "Panel has no shape config despite type set to QUAD, skipping dimension update for entity $entity")
    }
    newFovDegrees = 0f
  } else if (panel.shapeType == PanelShapeType.CYLINDER) {
    var radius = 0.0f
    if (shapeConfig is PanelShapeConfig) {
      if (shapeConfig.width <= 0 || shapeConfig.height <= 0) {
        Log.w(
            "ISDK",
            "invalid cylinder height and width; both must be greater than zero: width=${shapeConfig.width} height=${shapeConfig.height}")
        // Both components stay untouched when the cylinder size is not positive.
        return
      }
      panelWidth = shapeConfig.width
      panelHeight = shapeConfig.height
      radius = shapeConfig.radiusForCylinderOrSphere
    } else {
      Log.w(
          "ISDK",
          "Panel has no shape config despite type set to CYLINDER, skipping dimension update for entity $entity")
    }
    newFovDegrees = cylinderRadiusToFovDegrees(panelWidth, radius)
  } else {
    // Other shape types get zero size and no curvature, while the pivot offset keeps its stored
    // value.
    newFovDegrees = 0f
    panelWidth = 0f
    panelHeight = 0f
  }

  if (panelWidth != panelDimensions.dimensions.x ||
      panelHeight != panelDimensions.dimensions.y ||
      pivotOffset.x != panelDimensions.localOffset.x ||
      pivotOffset.y != panelDimensions.localOffset.y) {
    panelDimensions.dimensions = Vector2(panelWidth, panelHeight)
    panelDimensions.localOffset = pivotOffset
    entity.setComponent(panelDimensions)
  }

  if (newFovDegrees != panelCurvature.fieldOfView) {
    panelCurvature.fieldOfView = newFovDegrees
    entity.setComponent(panelCurvature)
  }
}

/**
 * Creates ISDK-specific components for a [PanelSceneObject] and initializes their properties.
 *
 * @receiver The [PanelSceneObject] for which to create the component and initialize its
 *   properties.
 * @param entity The [Entity] to which the ISDK-specific components will be added.
 */
fun PanelSceneObject.createIsdkComponents(entity: Entity) {
  val panelDimensionsComponentId =
      requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelDimensions::class)

  // An existing dimensions component is kept as it is, so its stored values become the starting
  // point for the update below.
  if (!entity.dataModel.hasKey(entity.id, panelDimensionsComponentId)) {
    when (shapeType) {
      PanelShapeType.QUAD,
      PanelShapeType.CYLINDER -> {
        entity.setComponent(IsdkPanelDimensions())
      }
      else ->
          // no-op: this shape type doesn't have a dimensions component.
          Unit
    }
  }

  // If the entity still has no dimensions component, the update returns without changing anything.
  updateIsdkComponentProperties(entity)
}
