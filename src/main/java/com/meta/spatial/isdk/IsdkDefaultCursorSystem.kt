/*
 * Draws a laser beam and a ring cursor at the hit point of each pointing source that reported a
 * hit, or a contact cursor for touch-style sources. Pointer events reach it through an observer
 * registered on the IsdkSystem and wait in a queue until execute runs. Each frame, execute folds
 * every source's latest event with that source's previous-frame state into entityHitInfoMap, then
 * draws from that map. Drawing borrows objects from three lazily created scene-object pools, which
 * are reset at the start of every frame and capped at maxContactPoints borrowings each. Cleanup
 * closures gathered in onDestroyWork release the pools and meshes when destroy runs.
 */
package com.meta.spatial.isdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.min
import kotlin.math.pow

/**
 * The observer is registered in init, so events start queuing as soon as the system is
 * constructed, whether or not execute has run yet.
 */
class IsdkDefaultCursorSystem(val ctx: Context, val isdkSystem: IsdkSystem) :
    SystemBase() {
  /**
   * Filled by handlePointerEvent between frames and emptied at the end of the first loop in
   * execute.
   */
  private val eventQueue = mutableListOf<PointerEvent>()
  /**
   * Grows lazily: one entry per pool when it is first created and one per mesh each time a pool
   * factory runs.
   */
  private val onDestroyWork = mutableListOf<() -> Unit>()

  /**
   * Describes one source for one frame, and is read back on the next frame as lastFrameEntry to
   * carry over selection, laser hide state, the hand flag and fade alpha.
   */
  private data class EntityHitInfo(
      val hitInfo: HitInfo,
      val isSelecting: Boolean,
      val isLaserHidden: Boolean,
      val isHandDevice: Boolean,
      val laserAlpha: Float,
      // Non-zero only for hover-contact-actuate sources
      val unifiedCursorAlpha: Float,
      val sourceOrigin: Pose
  )

  /**
   * Keyed by the event's source entity, so when a source sends several events in one frame, the
   * last one processed overwrites the others.
   */
  private val entityHitInfoMap = mutableMapOf<Entity, EntityHitInfo>()

  /**
   * Returns true only when the entity has an AvatarAttachment whose type is exactly "left_hand" or
   * "right_hand". A missing component yields false.
   */
  private fun isHandDevice(controllerEntity: Entity): Boolean {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val attachmentTypeId = cm.typeID(AvatarAttachment::class)
    val borrowedAttachment =
        controllerEntity.dataModel
            .getOrCreatePool(AvatarAttachment::class)
            .borrow(controllerEntity.id)
    val avatarAttachment =
        controllerEntity.tryReadIntoComponent(borrowedAttachment, attachmentTypeId)
    return avatarAttachment != null &&
        (avatarAttachment.type == "left_hand" || avatarAttachment.type == "right_hand")
  }

  /**
   * Changed only through enableInput. While it is false, execute still updates lastTime but
   * returns before touching the pools or the queue.
   */
  var active = true
    private set

  private val handlePointerEvent: (PointerEvent) -> Unit = { pointerEvent ->
    // Queue only events that hit something
    if (pointerEvent.hitInfo.distance != Float.MAX_VALUE) {
      eventQueue.add(pointerEvent)
    }
  }
  init {
    isdkSystem.registerObserver(handlePointerEvent)
  }

  /**
   * Applied separately to each pool. Draw calls beyond this count in a frame return without
   * drawing anything.
   */
  private val maxContactPoints = 4
  /**
   * Loaded eagerly by resource name at construction. Construction fails with
   * IllegalArgumentException if decoding returns null.
   */
  private val cursorBitmap: Bitmap = run {
    val resources = ctx.resources
    val resourceId = resources.getIdentifier("dot_cursor", "drawable", ctx.packageName)
    BitmapFactory.decodeResource(resources, resourceId)
        ?: throw IllegalArgumentException("BitmapFactory.decodeResource returned null for dot_cursor")
  }

  /**
   * Base term of the far-field cursor size. At 2 m from the head, not selecting: (0.00032 + 0.0112
   * × 2) × 1.1 ≈ 0.025.
   */
  var cursorConfigScale = 0.00032f

  var cursorConfigDepthScale = 0.0112f

  /**
   * Multiplies the cursor size only while selecting. At 1.0 selection leaves the size unchanged.
   */
  var cursorConfigActuatedRatio = 1.0f

  /**
   * Lifts the far-field cursor this far along the surface normal. The contact cursor uses a tenth
   * of it, 0.001.
   */
  var cursorConfigZOffset = 0.01f

  var cursorConfigScaleMultiplier = 1.1f

  /**
   * Written into the shader's radius channel: the least-pinch value while hovering, the most-pinch
   * value while selecting.
   */
  var unifiedCursorConfigRadiusLeastPinch = 0.24f
  var unifiedCursorConfigRadiusMostPinch = 0.2f

  /**
   * Scales the hover alpha formula used for the contact cursor when not selecting.
   */
  private var unifiedCursorConfigHoverStrength: Float = 1.25f

  var unifiedCursorConfigScale = 0.0165f

  private var cursorPool: IsdkSceneObjectPool? = null

  private var laserPool: IsdkSceneObjectPool? = null

  /**
   * Created on first use, which happens inside execute. The box spans -1..1 in x and y and 0..1 in
   * z, so scaling z by the length makes the beam run exactly that far forward from the pose
   * origin. Each mesh gets its own material built inside the factory.
   */
  private fun getLaserPool(): IsdkSceneObjectPool {
    if (laserPool == null) {
      val laserMeshFactory = {
          val minCorner = Vector3(-1f, -1f, 0f)
          val maxCorner = Vector3(1f, 1f, 1f)
          val material = SceneMaterial.custom("data/shaders/isdk/pointerlaser", arrayOf(SceneMaterialAttribute("albedoFactor", SceneMaterialDataType.Vector4)))
          material.sortOrder = SortOrder.TRANSLUCENT
          material.blendMode = BlendMode.TRANSLUCENT
          material.depthWrite = DepthWrite.DISABLE
          val mesh = SceneMesh.box(minCorner, maxCorner, material)
          onDestroyWork.add { mesh.destroy() }
          mesh
      }
      laserPool = IsdkSceneObjectPool(getScene(), laserMeshFactory, "IsdkLaser")
      // Registered right after the pool exists, so destroy releases the pool even if nothing was
      // ever borrowed from it.
      onDestroyWork.add { laserPool!!.destroy() }
    }
    return laserPool!!
  }

  var laserConfigColorNormal = Vector3(1.0f, 1.0f, 1.0f)
  /**
   * Used as the laser's RGB while the source is selecting; laserConfigColorNormal is used
   * otherwise.
   */
  var laserConfigColorActuated = Vector3(0.0f, 0.12f, 0.47f)

  /**
   * Applied as the x and y scale. Because the box spans -1..1, the visible thickness is twice this
   * value.
   */
  var laserConfigWidth = 0.0005f

  /**
   * Alpha moves by deltaTime / 0.15 per frame. At about 16 ms per frame that is roughly 0.107 per
   * frame, so a full fade takes about ten frames.
   */
  var laserConfigFadeTime = 0.15f

  /**
   * Caps the drawn laser length whatever the distance to the hit.
   */
  val laserConfigMaxLength = 0.25f

  /**
   * surfaceOffset is the gap left before the hit point, originOffset is how far along the ray the
   * beam starts, and the two fade lengths are the hide and show thresholds of the laser
   * hysteresis.
   */
  data class PerDeviceLaserConfig(val surfaceOffset: Float, val originOffset: Float,
      val farToNearFadeLength: Float, val nearToFarFadeLength: Float
  )

  /**
   * For a hand, a visible laser hides once the source is within 0.2 m of the hit (0.15 + 0.05),
   * and a hidden laser reappears only beyond 0.25 m (0.2 + 0.05).
   */
  var laserConfigHand =
      PerDeviceLaserConfig(
          surfaceOffset = 0.05f,
          originOffset = 0.1f,
          farToNearFadeLength = 0.15f,
          nearToFarFadeLength = 0.2f)

  /**
   * With zero fade lengths, the laser hides only when the source is within 0.05 m of the hit.
   */
  var laserConfigDefault =
      PerDeviceLaserConfig(
          surfaceOffset = 0.05f, originOffset = 0.0f, farToNearFadeLength = 0.0f, nearToFarFadeLength = 0.0f)

  private var unifiedMorphCursorPool: IsdkSceneObjectPool? = null

  /**
   * As in the laser pool, each quad the factory makes gets its own material, so each cursor keeps
   * its own look.
   */
  private fun getUnifiedMorphCursorPool(): IsdkSceneObjectPool {
    if (unifiedMorphCursorPool == null) {
      val cursorMeshFactory = {
        val material = SceneMaterial.custom("data/shaders/isdk/cursor_unified_morph", arrayOf(SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4), SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4)))
        material.sortOrder = SortOrder.TRANSLUCENT
        material.blendMode = BlendMode.TRANSLUCENT
        material.depthWrite = DepthWrite.DISABLE
        material.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
        material.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))
        val mesh = SceneMesh.singleSidedQuad(1f, 1f, material)
        onDestroyWork.add { mesh.destroy() }
        mesh
      }
      unifiedMorphCursorPool =
          IsdkSceneObjectPool(getScene(), cursorMeshFactory, "IsdkCursorUnifiedMorph")
      onDestroyWork.add { unifiedMorphCursorPool!!.destroy() }
    }
    return unifiedMorphCursorPool!!
  }

  private fun getCursorPool(): IsdkSceneObjectPool {
    if (cursorPool == null) {
      val cursorMeshFactory = {
        val material =
            SceneMaterial.custom(
                "data/shaders/isdk/cursor_morph",
                arrayOf(
                    SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
                    SceneMaterialAttribute(
                        "u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4),
                ))

        material.sortOrder = SortOrder.TRANSLUCENT
        material.blendMode = BlendMode.TRANSLUCENT
        material.depthWrite = DepthWrite.DISABLE
        material.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
        material.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))
        val mesh = SceneMesh.singleSidedQuad(1f, 1f, material)
        onDestroyWork.add { mesh.destroy() }
        mesh
      }
      cursorPool = IsdkSceneObjectPool(getScene(), cursorMeshFactory, "IsdkCursor")
      onDestroyWork.add { cursorPool!!.destroy() }
    }
    return cursorPool!!
  }

  private val headPose: Pose
    get() = getScene().getViewerPose()

  private var lastTime = System.currentTimeMillis()

  private fun drawUnifiedMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: UnifiedMorphCursorAttributes
  ) {
    // Drops the cursor once four are already drawn this frame.
    if (getUnifiedMorphCursorPool().borrowedCount >= maxContactPoints) {
      return
    }
    val so = getUnifiedMorphCursorPool().borrow()
    so.setPosition(point)
    // Turns the quad so that its -forward axis points along the surface normal.
    so.setRotationQuat(
        Quaternion.fromTwoVectors(-Vector3.Forward, normal))
    // z stays at 1 because the quad is flat; only its width and height follow the computed size.
    so.setScale(Vector3(cursorScale, cursorScale, 1f))
    // Channel packing read by the unified shader: x radius, y blur, z final alpha, w selection
    // strength.
    val baseColorFactorAttr = Vector4(attrs.radius,
                                    attrs.blurStrength,
                                    attrs.finalAlpha,
                                        attrs.selectionStrength)
    // Second vector: x actuation strength, y inner alpha, z hover color, w unused.
    val modMap = Vector4(attrs.actuationStrength,
                          attrs.innerAlpha,
                        attrs.hoverColor,
                            0.0f)
    val material = so.materials!!.first()
    material.setAttribute("u_baseColorFactor", baseColorFactorAttr)
    material.setAttribute("u_modmapFactorAlphaCutOff", modMap)
  }

  private fun drawMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: MorphCursorAttributes
  ) {
    if (getCursorPool().borrowedCount >= maxContactPoints) {
      return
    }
    val so = getCursorPool().borrow()
    so.setPosition(point)
    so.setRotationQuat(
        Quaternion.fromTwoVectors(-Vector3.Forward, normal))
    so.setScale(Vector3(cursorScale, cursorScale, 1f))
    // The morph shader here gets only selection strength in y and alpha in z; x and w stay zero.
    val baseColorFactorAttr = Vector4(0.0f,
                                    attrs.selectionStrength,
                                    attrs.finalAlpha,
                                        0.0f
                                        )
    // execute always passes 0 for the ring animation percent.
    val modMap = Vector4(attrs.ringAnimationPercent,
                          0.0f,
                        0.0f,
                            0.0f)
    val material = so.materials!!.first()
    material.setAttribute("u_baseColorFactor", baseColorFactorAttr)
    material.setAttribute("u_modmapFactorAlphaCutOff", modMap)
  }

  /**
   * Fields are mutable so execute can raise alpha and selection strength after construction when
   * selecting.
   */
  private data class MorphCursorAttributes(
      var finalAlpha: Float,
      var selectionStrength: Float,
      var ringAnimationPercent: Float
  )

  /**
   * Mutable for the same reason: execute overwrites most fields depending on selection.
   */
  private data class UnifiedMorphCursorAttributes(
      var radius: Float,
      var finalAlpha: Float,
      var innerAlpha : Float,
      var blurStrength: Float,
      var selectionStrength: Float,
      var actuationStrength: Float,
      var hoverColor: Float,
  )


  /**
   * The beam is positioned at the pose origin and oriented by the pose's rotation. execute
   * supplies the source's own rotation, not the direction to the hit.
   */
  private fun drawLaser(
      pointerPose: Pose,
      pointerLength: Float,
      pointerWidth: Float,
      albedoFactor: Vector4
  ) {
    if (getLaserPool().borrowedCount >= maxContactPoints) {
      return
    }

    val so = getLaserPool().borrow()
    so.setPosition(pointerPose.t.x, pointerPose.t.y, pointerPose.t.z)
    so.setRotationQuat(pointerPose.q)
    so.setScale(Vector3(pointerWidth, pointerWidth, pointerLength))
    /**
     * Color goes in xyz and the fade alpha in w.
     */
    so.materials!!.first().setAttribute("albedoFactor", albedoFactor)
  }

  override fun execute() {
    val currentTime = System.currentTimeMillis()
    // Elapsed time in seconds, clamped to 0.1. A long gap can therefore shift laser alpha by at
    // most 0.1 / 0.15 ≈ 0.67 in one frame.
    val deltaTime = ((currentTime - lastTime) * 0.001f).coerceAtMost(0.1f)
    lastTime = currentTime

    if (!active) {
      return
    }

    // Returns every borrowed object, so only what this frame draws stays visible and borrowedCount
    // restarts at zero.
    getCursorPool().reset()
    getUnifiedMorphCursorPool().reset()
    getLaserPool().reset()

    // Store last frame
    val entityHitInfoMapLastFrame = entityHitInfoMap.toMap()
    entityHitInfoMap.clear()

    // Process pointer events to get the latest pointer events
    for (event in eventQueue) {
      // Events with bit 16 (1 shl 16) set in pointerType are skipped entirely, so their source's
      // previous state is dropped.
      val cursorDisabledBit = 65536
      if ((event.pointerType and cursorDisabledBit) != 0) {
        continue
      }

      val lastFrameEntry = entityHitInfoMapLastFrame[event.source]
      // Select and Unselect set the state directly. Any other event type keeps last frame's value,
      // and a new source starts unselected.
      val isSelecting =
          if (event.type == PointerEventType.Select.id) true
          else if (event.type == PointerEventType.Unselect.id) false
          else lastFrameEntry?.isSelecting ?: false
      val sourceTransform = event.source.getComponent<Transform>()

      val sourcePose = sourceTransform.transform
      // The component lookup runs only for a source with no previous entry; after that the flag is
      // carried in the map.
      val isHandDevice = lastFrameEntry?.isHandDevice ?: isHandDevice(event.source)

      val behavior = isdkSystem.getInteractionEventSourceBehavior(event)

      var isLaserHidden = true
      var unifiedCursorAlpha = 0.0f
      // Hysteresis example for a hand at 0.22 m from the hit: surfaceOffsetDistance is 0.17, so a
      // visible laser stays visible (above 0.15) and a hidden one stays hidden (not above 0.2). A
      // new source uses the farToNear threshold.
      if (behavior == InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
        val deviceConfig = if (isHandDevice) laserConfigHand else laserConfigDefault

        val surfaceOffsetDistance =
            sourcePose.t.distanceTo(event.hitInfo.point) - deviceConfig.surfaceOffset
        // Separate thresholds for showing and hiding the laser avoid flicker at the boundary
        if (lastFrameEntry != null && lastFrameEntry.isLaserHidden) {
          isLaserHidden = surfaceOffsetDistance <= deviceConfig.nearToFarFadeLength
        } else {
          isLaserHidden = surfaceOffsetDistance <= deviceConfig.farToNearFadeLength
        }

      }
      else if (behavior == InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE) {
        unifiedCursorAlpha = 1.0f
      }

      // A source seen for the first time starts at its target alpha, so it does not fade in.
      val lastFrameLaserAlpha =
          lastFrameEntry?.laserAlpha ?: if (isLaserHidden) 0.0f else 1.0f
      // Steps toward the target and clamps the result. Example: last alpha 1.0, now hidden,
      // deltaTime 0.03 gives 1 − 0.2 = 0.8.
      val laserAlpha =
          if (isLaserHidden && lastFrameLaserAlpha > 0.0f) {
            (lastFrameLaserAlpha - deltaTime / laserConfigFadeTime)
          } else if (!isLaserHidden && lastFrameLaserAlpha < 1.0f) {
            (lastFrameLaserAlpha + deltaTime / laserConfigFadeTime)
          } else {
            lastFrameLaserAlpha
          }
              .coerceIn(0.0f, 1.0f)

      entityHitInfoMap[event.source] =
          EntityHitInfo(
              event.hitInfo,
              isSelecting,
              isLaserHidden,
              isHandDevice,
              laserAlpha,
              unifiedCursorAlpha,
              sourcePose,
              )
    }
    // Cleared so that each event is applied only once; sources with no event this frame draw
    // nothing next.
    eventQueue.clear()

    for ((entity, entityHitInfo) in entityHitInfoMap) {
      // Both the laser and the cursor need a Controller with laserEnabled; otherwise the source
      // draws nothing.
      if (!entity.hasComponent<Controller>()) {
        continue
      }
      val controllerData = entity.getComponent<Controller>()
      val laserEnabled = controllerData.laserEnabled
      // laserEnabled is copied into a local before recycle, and the component is not used
      // afterwards.
      controllerData.recycle()
      if (!laserEnabled) {
        continue
      }
      val hitInfo = entityHitInfo.hitInfo

      val transform = entity.getComponent<Transform>()
      // Position is read again from Transform here rather than from the sourcePose stored in the
      // entry.
      val sourcePose = transform.transform.t

      val direction =
          Vector3(
              hitInfo.point.x - sourcePose.x,
              hitInfo.point.y - sourcePose.y,
              hitInfo.point.z - sourcePose.z,
          )

      val distance = direction.length()
      // Skips a zero-length ray, which would otherwise divide by zero during normalization.
      if (distance <= 0.0f) {
        continue
      }
      val directionNormalized = Vector3(direction.x / distance, direction.y / distance, direction.z / distance)

      val deviceConfig = if (entityHitInfo.isHandDevice) laserConfigHand else laserConfigDefault
      val laserOffset = directionNormalized.times(deviceConfig.originOffset)
      val start =
          Vector3(
              sourcePose.x + laserOffset.x,
              sourcePose.y + laserOffset.y,
              sourcePose.z + laserOffset.z,
          )

      val laserPose =
          Pose(
              start,
              transform.transform.q,
          )

      // For a hand 0.5 m from the hit: 0.5 − 0.1 − 0.05 = 0.35, which is then capped to 0.25.
      val leftoverDistance = distance - deviceConfig.originOffset - deviceConfig.surfaceOffset
      val laserLength = min(leftoverDistance, laserConfigMaxLength)

      // Cursor grows with distance from the head; selection scales it by the actuated ratio
      val isSelecting = entityHitInfo.isSelecting
      val distToCamera = headPose.t.distanceTo(hitInfo.point)

      // The far-field cursor is drawn only alongside the laser and shares its fade alpha.
      if (entityHitInfo.laserAlpha > 0.0f) {
        val color = if (isSelecting) laserConfigColorActuated else laserConfigColorNormal
        val alpha = entityHitInfo.laserAlpha
        drawLaser(
            laserPose,
            laserLength,
            laserConfigWidth,
            Vector4(
                color.x,
                color.y,
                color.z,
                alpha))
            val pressScale = if (isSelecting) {
              cursorConfigActuatedRatio
            } else {
              1.0f
            }
        val cursorScale =
            pressScale * // scale caused by select
            (cursorConfigScale + cursorConfigDepthScale * distToCamera) *
                cursorConfigScaleMultiplier
        // The cursor point sits cursorConfigZOffset out along the hit normal.
        val cursorPoint =
            Vector3(
                hitInfo.point.x + hitInfo.normal.x * cursorConfigZOffset,
                hitInfo.point.y + hitInfo.normal.y * cursorConfigZOffset,
                hitInfo.point.z + hitInfo.normal.z * cursorConfigZOffset,
            )
        // Non-selecting alpha follows the laser fade; selection strength and ring animation start
        // at zero.
        val attrs = MorphCursorAttributes(entityHitInfo.laserAlpha, 0.0f, 0.0f)

            // Higher opacity during selection
            if (isSelecting) {
              attrs.finalAlpha = 1.0f
              attrs.selectionStrength = 1.0f
            }

            drawMorphCursor(cursorPoint, hitInfo.normal, cursorScale, attrs)
          }

          if (entityHitInfo.unifiedCursorAlpha > 0.0f) {
            // Together with the 0.005 term, 0.045 is subtracted from the source-to-hit distance,
            // and the result is clamped to 0..15. At 0.1 m this gives 0.055.
            val hackDist = -0.04f
            val contactToEdgeDistance =
                (Vector3(sourcePose.x - hitInfo.point.x,
                                        sourcePose.y - hitInfo.point.y,
                                        sourcePose.z - hitInfo.point.z).length() - 0.005f + hackDist)
                    .coerceIn(0f, 15f)

            // While hovering, the size multiplier goes from 1 toward 3 across 0..0.1 of that
            // distance. At 0.055, t is 0.55, giving 2.1, so the size is 0.0165 × 2.1 ≈ 0.035.
            val selectMultiplier =
                if (isSelecting) {
                  1.0f
                } else {
                  val maxDistScale = 0.1f
                  MathUtils.lerp(
                      1.0f,
                      3.0f,
                      contactToEdgeDistance / maxDistScale,
                  )
                }

            val cursorScale =
                unifiedCursorConfigScale * selectMultiplier
            // Arguments in order: radius, final alpha, inner alpha, blur, selection, actuation,
            // hover color 0.5. Both branches below overwrite the final alpha.
            val attrs =
                UnifiedMorphCursorAttributes(
                    unifiedCursorConfigRadiusLeastPinch, entityHitInfo.unifiedCursorAlpha, 1.0f,
                    0.0f, 0.0f, 0.0f, 0.5f
                )

            // Smaller, fully opaque ring during selection

            if (isSelecting) {
              attrs.blurStrength = 0.0f
              attrs.radius = unifiedCursorConfigRadiusMostPinch
              attrs.finalAlpha = 1.0f
              attrs.selectionStrength = 0.0f
            } else {
              // Hover alpha is 1.125 / (10 × (d + 0.045))². At d = 0.055 it is 1.125; at d = 0.155
              // it is about 0.28; at contact it exceeds 1.
              attrs.radius = unifiedCursorConfigRadiusLeastPinch
              attrs.innerAlpha = 1.0f
              attrs.blurStrength = 0.9f
              // Fades out with the square of the hover distance
              attrs.finalAlpha = (1.0f / ((10 * (contactToEdgeDistance + 0.045)).pow(2.0)).toFloat()) * 0.9f *
                  unifiedCursorConfigHoverStrength
            }

            // Sits a tenth of the far-field offset, 0.001, out from the surface.
            val contactPoint =
                Vector3(hitInfo.point.x + hitInfo.normal.x * cursorConfigZOffset * 0.1f,
                                        hitInfo.point.y + hitInfo.normal.y * cursorConfigZOffset * 0.1f,
                                        hitInfo.point.z + hitInfo.normal.z * cursorConfigZOffset * 0.1f)
            drawUnifiedMorphCursor(contactPoint, hitInfo.normal, cursorScale, attrs)
          }
        }
  }

  /**
   * Resets only the pools that already exist, clearing anything drawn. Re-enabling just lets
   * execute run again.
   */
  fun enableInput(enabled: Boolean) {
    // Clear drawn cursors and lasers when input is disabled
    active = enabled
    if (!active) {
      cursorPool?.reset()
      laserPool?.reset()
      unifiedMorphCursorPool?.reset()
    }
  }

  /**
   * Runs the cleanup closures in the order they were registered.
   */
  override fun destroy() {
    super.destroy()
    onDestroyWork.forEach { it() }
  }
}
