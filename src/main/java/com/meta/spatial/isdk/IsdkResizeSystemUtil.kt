/*
 * Helpers for a panel resize system: they read controller input and pointing rays, record the
 * panel's starting scale, size, pixel size and handle outset, and in relayout mode crop the
 * visible panel and widen grab-handle outsets as its size changes. captureResizeStartSnapshot and
 * captureRelayoutResources run when a resize begins. Their results feed applyRelayoutClipEffect
 * and applyRelayoutHandleOutset on each update, and the reset functions restore the full view and
 * the recorded outset afterwards. Each component is read by borrowing a pooled instance and
 * filling it through tryReadIntoComponent.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.StereoMode
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * Origin is the interactor's world position from its absolute transform, and direction is that
 * pose's rotation applied to the local forward axis.
 */
internal fun getInteractorRay(interactorEntity: Entity): Ray {
  val interactorPose = interactorEntity.getAbsoluteTransform()
  val interactorPosition = interactorPose.t
  val interactorDirection =
      interactorPose.q *
          Vector3(0f, 0f, 1f) // +z forward in interactor space, rotated into world space
  return Ray(interactorPosition, interactorDirection)
}

/**
 * True only for a press edge, meaning a trigger is down and its bit changed this frame; a release
 * also changes the bit but fails the pressed test. Either hand's trigger counts, and a null
 * controller yields false.
 */
internal fun isControllerTriggerJustPressed(controller: Controller?): Boolean {
  if (controller == null) {
    return false
  }
  val isTriggerPressed =
      (controller.buttonState and (ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR)) != 0

  val hasTriggerStateChanged =
      (controller.changedButtons and (ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR)) != 0
  return isTriggerPressed && hasTriggerStateChanged
}

/**
 * Level check, unlike the edge check above: true on every frame either trigger is held.
 */
internal fun isControllerTriggerPressed(controller: Controller): Boolean {
  return (controller.buttonState and (ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR)) != 0
}

/**
 * An entity without a Controller component reads as null, so it yields false.
 */
internal fun isControllerInput(sourceOfInput: Entity): Boolean {
  val controllerComponentId =
      requireNotNull(EntityContext.getComponentManager()).typeID(Controller::class)
  val controllerInPool =
      sourceOfInput.dataModel
          .getOrCreatePool(Controller::class)
          .borrow(sourceOfInput.id)
  val controller =
      sourceOfInput.tryReadIntoComponent(controllerInPool, controllerComponentId)
  // Only a controller (not a hand) counts as controller input.
  val isControllerInput = controller?.type == ControllerType.CONTROLLER

  // The borrowed instance goes back to its pool only after the type has been copied into
  // isControllerInput.
  controller?.recycle()
  return isControllerInput
}

/**
 * Only the four corner segments map to a corner; every other segment maps to NONE.
 */
internal fun mapToCornerState(corner: HandleSegmentType): ResizeCornerState {
  return when (corner) {
    HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> ResizeCornerState.TOP_LEFT
    HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> ResizeCornerState.TOP_RIGHT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> ResizeCornerState.BOTTOM_LEFT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> ResizeCornerState.BOTTOM_RIGHT
    else -> ResizeCornerState.NONE // Default case covers non-corner segments
  }
}

/**
 * Freezes the values a resize is measured against, so later updates compute from the start state.
 * Missing components fall back to defaults: 1x1 meter dimensions, unit scale and zero outset.
 */
internal fun captureResizeStartSnapshot(
  entity: Entity,
  panelPSO: PanelSceneObject,
  planeNormal: Vector3,
  startCursorWorldPoint: Vector3,
): ResizeStartSnapshot {
  val dimensionsTypeId =
      requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelDimensions::class)
  val dimensionsPool = entity.dataModel.getOrCreatePool(IsdkPanelDimensions::class)
  val panelDimensionsMeters =
      entity.tryReadIntoComponent(dimensionsPool.borrow(entity.id), dimensionsTypeId)
          ?.dimensions ?: Vector2(1f, 1f)
  val scaleTypeId = requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class)
  val scalePool = entity.dataModel.getOrCreatePool(Scale::class)
  val scale =
      entity.tryReadIntoComponent(scalePool.borrow(entity.id), scaleTypeId)?.scale
          ?: Vector3(1f, 1f, 1f)
  val grabHandleTypeId =
      requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelGrabHandle::class)
  val grabHandlePool = entity.dataModel.getOrCreatePool(IsdkPanelGrabHandle::class)
  val grabHandle =
      entity.tryReadIntoComponent(grabHandlePool.borrow(entity.id), grabHandleTypeId)
  val onDisplay = panelPSO.display
  // Pixel size is null when the panel has no display.
  val panelDimensions =
      if (onDisplay != null) PanelDimensionsPixels(onDisplay.widthInPx, onDisplay.heightInPx)
      else null
  val outset = grabHandle?.outset ?: Vector4(0f, 0f, 0f, 0f)

  return ResizeStartSnapshot(
      scale = scale,
      panelDimensionsMeters = panelDimensionsMeters,
      panelDimensionsPixels = panelDimensions,
      outset = outset,
      planeNormal = planeNormal,
      startCursorWorldPoint = startCursorWorldPoint,
  )
}

/**
 * Returns null unless the mode is Relayout and the panel has a layer and at least one material;
 * only the first material is kept. A missing shape config counts as StereoMode.None.
 */
internal fun captureRelayoutResources(
  resizeConfig: IsdkPanelResize,
  panelPSO: PanelSceneObject,
): RelayoutRenderingResources? {
  if (resizeConfig.resizeMode != ResizeMode.Relayout) return null
  val layer = panelPSO.layer ?: return null
  val material = panelPSO.materials?.firstOrNull() ?: return null
  val stereoMode = panelPSO.panelShapeConfig?.stereoMode ?: StereoMode.None
  return RelayoutRenderingResources(
      layer = layer,
      material = material,
      stereoMode = stereoMode,
  )
}

/**
 * Keeps the centered part of the panel visible while either axis is smaller than at the start.
 * Example: start scale x 2 and applied 1.5 give cropRatioX 0.75 and offsetX 0.125, so x shows UV
 * 0.125 to 0.875. With no resources, or for stereo panels, nothing changes.
 */
internal fun applyRelayoutClipEffect(
  relayoutResources: RelayoutRenderingResources?,
  appliedScale: Vector3,
  startScale: Vector3,
) {
  if (relayoutResources == null) return
  // Stereo panels are left alone here and in the reset.
  if (relayoutResources.stereoMode != StereoMode.None) return

  val cropRatioX = appliedScale.x / startScale.x
  val cropRatioY = appliedScale.y / startScale.y

  if (cropRatioX < 1f || cropRatioY < 1f) {
    val offsetX = (1f - cropRatioX) / 2f
    val offsetY = (1f - cropRatioY) / 2f
    applyLayerClip(relayoutResources, cropRatioX, cropRatioY, offsetX, offsetY)
    // The same crop goes to the layer clip and to the material's albedo UV transform rows, with
    // scale in the first or second slot and offset in the third, so the layer and the material
    // show the same region.
    relayoutResources.material.setAttribute(
        "albedoUVTransformM00",
        Vector4(cropRatioX, 0f, offsetX, 0f),
    )
    relayoutResources.material.setAttribute(
        "albedoUVTransformM10",
        Vector4(0f, cropRatioY, offsetY, 0f),
    )
  } else {
    // Once neither axis is below its start size, the full view is restored.
    resetRelayoutClipEffect(relayoutResources)
  }
}

/**
 * The clip rectangle runs from the offset to the offset plus the ratio on each axis, in UV units.
 */
private fun applyLayerClip(
  resources: RelayoutRenderingResources,
  cropRatioX: Float,
  cropRatioY: Float,
  offsetX: Float,
  offsetY: Float,
) {
  val minUV = Vector2(offsetX, offsetY)
  val maxUV = Vector2(offsetX + cropRatioX, offsetY + cropRatioY)
  resources.layer.setClip(minUV, maxUV)
}

/**
 * Restores the full 0-to-1 clip and identity UV rows, with the same null and stereo guards as the
 * apply path.
 */
internal fun resetRelayoutClipEffect(
  relayoutResources: RelayoutRenderingResources?
) {
  if (relayoutResources == null) return
  if (relayoutResources.stereoMode != StereoMode.None) return
  relayoutResources.layer.setClip(Vector2(0f, 0f), Vector2(1f, 1f))
  relayoutResources.material.setAttribute(
      "albedoUVTransformM00",
      Vector4(1f, 0f, 0f, 0f),
  )
  relayoutResources.material.setAttribute(
      "albedoUVTransformM10",
      Vector4(0f, 1f, 0f, 0f),
  )
}

/**
 * Always adds to the snapshot's outset rather than the current one, so repeated updates do not
 * pile up. Example: start width 0.8 m at scale 1.5 is 1.2 m, and a new width of 1.6 m adds 0.2 m
 * to outset x and z. If neither axis exceeds its start size, nothing is written, and an outset set
 * by an earlier update stays until resetRelayoutHandleOutset.
 */
internal fun applyRelayoutHandleOutset(
  entity: Entity,
  startSnapshot: ResizeStartSnapshot,
  computedDimensions: Vector2,
) {
  // Calculate the expansion amount for outset computation.
  // panelDimensionsMeters * scale gives the start size in meters.
  // The expansion is the difference between new dimensions and start dimensions.
  val startWidthMeters = startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x
  val startHeightMeters = startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y

  // Split expansion evenly on both sides: left/right sides and top/bottom sides.
  // Shrinking below the start size adds no outset.
  val leftRightOutset =
      if (computedDimensions.x > startWidthMeters) {
        (computedDimensions.x - startWidthMeters) / 2f
      } else {
        0f
      }
  val topBottomOutset =
      if (computedDimensions.y > startHeightMeters) {
        (computedDimensions.y - startHeightMeters) / 2f
      } else {
        0f
      }
  // Apply outset only if it's positive (we're in expansion mode)
  if (leftRightOutset > 0f || topBottomOutset > 0f) {
    // x and z take the horizontal share, while y and w take the vertical one.
    val newOutset =
        Vector4(
            startSnapshot.outset.x + leftRightOutset,
            startSnapshot.outset.y + topBottomOutset,
            startSnapshot.outset.z + leftRightOutset,
            startSnapshot.outset.w + topBottomOutset,
        )
    val grabHandleTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelGrabHandle::class)
    val grabHandlePool = entity.dataModel.getOrCreatePool(IsdkPanelGrabHandle::class)
    val grabHandle =
        entity.tryReadIntoComponent(grabHandlePool.borrow(entity.id), grabHandleTypeId)
    if (grabHandle != null) {
      // The component is replaced by a copy in which only the outset differs.
      entity.setComponent(
          IsdkPanelGrabHandle(
              grabHandleCollisionWidths = grabHandle.grabHandleCollisionWidths,
              resizeCornerCollisionSizes = grabHandle.resizeCornerCollisionSizes,
              resizeCornerCollisionInset = grabHandle.resizeCornerCollisionInset,
              outset = newOutset,
              zOffset = grabHandle.zOffset,
              color = grabHandle.color,
              scaleFactor = grabHandle.scaleFactor,
          )
      )
    }
  }
}

/**
 * Writes originalOutset back and keeps every other grab-handle field; does nothing if the
 * component is absent.
 */
internal fun resetRelayoutHandleOutset(
  entity: Entity,
  originalOutset: Vector4,
) {
  val grabHandleTypeId =
      requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelGrabHandle::class)
  val grabHandlePool = entity.dataModel.getOrCreatePool(IsdkPanelGrabHandle::class)
  val grabHandle =
      entity.tryReadIntoComponent(grabHandlePool.borrow(entity.id), grabHandleTypeId)
  if (grabHandle != null) {
    entity.setComponent(
        IsdkPanelGrabHandle(
            grabHandleCollisionWidths = grabHandle.grabHandleCollisionWidths,
            resizeCornerCollisionSizes = grabHandle.resizeCornerCollisionSizes,
            resizeCornerCollisionInset = grabHandle.resizeCornerCollisionInset,
            outset = originalOutset,
            zOffset = grabHandle.zOffset,
            color = grabHandle.color,
            scaleFactor = grabHandle.scaleFactor,
        )
    )
  }
}
