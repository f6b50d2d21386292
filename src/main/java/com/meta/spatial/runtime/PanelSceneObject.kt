/*
 * Places Android view content on a flat or shaped surface in the 3D scene, rendering through a
 * PanelSurface that a PanelShape draws either as a scene texture or as a swapchain layer. Each
 * constructor applies per-entity size overrides to the config, builds the surface from it,
 * optionally attaches a PanelDisplay with its input listener, and only then builds the shape on
 * that surface. The surface, shape and display are shared mutable state that crop, reshape, resize
 * and destroy all replace or reuse. Resizing is asynchronous: a new surface waits as pending until
 * the display calls back, and a generation counter discards completions that a later resize or a
 * detach has made stale.
 */
package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3

/**
 * Represents a 2D content that exists within the 3D space, displayed either as a regular scene
 * texture or as a scene swapchain layer.
 */
public class PanelSceneObject : SceneObject {

  /**
   * Creates a PanelSceneObject without a display. A display can be attached later with
   * [attachDisplay].
   *
   * @param scene Backing [Scene].
   * @param ent Entity to attach to
   * @param config Scene panel configuration details
   */
  public constructor(
      scene: Scene?,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions()
  ) : super(scene!!, ent) {
    // Overrides must land in the config before the surface and shape are built from it; later
    // steps read the overridden dimensions.
    overrideConfigDimensions(ent, config)
    panelSurface = createPanelSurface(config)
    panelShape = PanelShape(scene, config, panelSurface, this)
  }

  /**
   * Creates a PanelSceneObject with [PanelDisplay].
   *
   * @param scene Backing [Scene].
   * @param ctx [Context] to use when interacting with the Android OS for building [PanelDisplay]
   * @param ent Entity to attach to
   * @param config Scene panel configuration details
   * @param getView Function to load a new [View] onto the panel
   * @param displayCreator [PanelDisplay] factory to replace the default builder.
   */
  public constructor(
      scene: Scene?,
      ctx: SpatialContext,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      getView: (Context) -> View,
      displayCreator: (SpatialContext, PanelSurface, getView: ((Context) -> View), PanelConfigOptions) -> PanelDisplay =
          { ctx_, panelSurface_, getView_, config_ ->
            PanelDisplay(ctx_, panelSurface_, config_.calcDPI(), getView = getView_, themeResourceId = config_.themeResourceId)
          }) : super(scene!!, ent) {
    overrideConfigDimensions(ent, config)
    panelSurface = createPanelSurface(config)
    // The display is created on the surface just built and registers the input listener; the shape
    // is built only after this, from the same surface.
    attachDisplay(ctx, config.clickButtons) { _ ->
      displayCreator(ctx, panelSurface, getView, config)
    }
    panelShape = PanelShape(scene, config, panelSurface, this)
  }

  /**
   * Creates a PanelSceneObject with [PanelDisplay].
   *
   * @param scene Backing [Scene].
   * @param ctx [Context] to use when interacting with the Android OS for building [PanelDisplay]
   * @param id Resource ID of the UI to inflate into the scene
   * @param ent Entity to attach to
   * @param config Scene panel configuration details
   * @param displayCreator [PanelDisplay] factory to replace the default builder.
   */
  public constructor(
      scene: Scene?,
      ctx: SpatialContext,
      id: Int,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, getView: (Context) -> View, PanelConfigOptions) -> PanelDisplay =
          { ctx_, panelSurface_, getView_, config_ ->
            PanelDisplay(ctx_, panelSurface_, config_.calcDPI(), getView = getView_, themeResourceId = config_.themeResourceId)
          }) : this(
      scene,
      ctx,
      ent,
      config,
      { context ->
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            id, null, false)
      },
      displayCreator)

  /**
   * Provides a way to pass an activity class and allow PanelDisplay handle the
   * creation of the view.
   *
   * @param scene Backing [Scene].
   * @param ctx [SpatialContext] to use when interacting with the Android OS for building [PanelDisplay]
   * @param id Class of the activity to show in the panel
   * @param ent Entity to attach to
   * @param config Scene panel configuration details
   * @param displayCreator [PanelDisplay] factory to replace the default builder.
   */
  public constructor(
      scene: Scene?,
      ctx: SpatialContext,
      id: Class<*>?,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, Intent, PanelConfigOptions) -> PanelDisplay =
          { ctx_, panelSurface_, intent_, config_ ->
            PanelDisplay(ctx_, panelSurface_, config_.calcDPI(), intent = intent_)
          }) : this(
      scene,
      ctx,
      Intent(ctx, id).also { it.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_NO_ANIMATION)
      },
      ent,
      config,
      displayCreator)

  /**
   * Creates a PanelSceneObject.
   *
   * @param scene Backing [Scene].
   * @param ctx [SpatialContext] to use when interacting with the Android OS
   * @param intent Intent for the panel scene object
   * @param ent Entity to attach to
   * @param config Scene panel configuration details
   * @param displayCreator [PanelDisplay] factory to replace the default builder.
   */
  public constructor(
      scene: Scene?,
      ctx: SpatialContext,
      intent: Intent,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, Intent, PanelConfigOptions) -> PanelDisplay =
          { ctx_, panelSurface_, intent_, config_ ->
            PanelDisplay(ctx_, panelSurface_, config_.calcDPI(), intent = intent_)
          }) : super(scene!!, ent) {
    // Same order as the view-based constructor; the display factory receives the intent rather
    // than a view loader.
    overrideConfigDimensions(ent, config)
    panelSurface = createPanelSurface(config)
    attachDisplay(ctx, config.clickButtons) { _ ->
      displayCreator(ctx, panelSurface, intent, config)
    }
    panelShape = PanelShape(scene, config, panelSurface, this)
  }

  /**
   * Replaced whole by reshape; its panelSurface is the one the renderer currently draws.
   */
  private var panelShape: PanelShape
  @get:JvmName("display")
  public val display: PanelDisplay?
    get() = panelDisplay

  /**
   * Null until attachDisplay succeeds and again after detachDisplay, so every reader must handle
   * absence.
   */
  private var panelDisplay: PanelDisplay? = null
  @get:JvmName("texture")
  public val texture: SceneTexture
    get() = panelShape.panelSurface.texture!!

  @get:JvmName("layer")
  public val layer: SceneLayer?
    get() = panelShape.layer

  @get:JvmName("panelShapeConfig")
  public val panelShapeConfig: PanelShapeConfig
    get() = panelShape.config

  @get:JvmName("swapchain")
  public val swapchain: SceneSwapchain
    get() = panelShape.panelSurface.swapchain!!

  /**
   * Throws IllegalStateException through checkNotNull once the shape's surface has gone null, such
   * as after destruction.
   */
  @get:JvmName("surface")
  public val surface: Surface
    get() =
        checkNotNull(panelShape.panelSurface.surface) {
          "Surface accessed after PanelSceneObject was destroyed"
        }

  /**
   * The surface currently shown. resize swaps it only inside the display's completion callback;
   * until then the old surface keeps rendering.
   */
  private var panelSurface: PanelSurface
  /**
   * Starts at -1, meaning no listener has been stored yet.
   */
  private var PanelInputListenerId: Long = -1

  /** Removes the previously registered input listener before storing the new listener id. */
  private var inputListenerId: Long
    set(value: Long) {
      removeInputListener(PanelInputListenerId)
      PanelInputListenerId = value
    }
    get() = PanelInputListenerId

  /**
   * Bumped by every resize and by detachDisplay; a resize completion compares it with the value it
   * captured to see whether it is still the latest request.
   */
  private var resizeGeneration = 0
  /**
   * The surface of the newest resize still awaiting the display's callback; at most one exists,
   * because starting a resize or detaching drops and destroys the previous one.
   */
  private var pendingPanelSurface: PanelSurface? = null

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.PANEL, "PanelSceneObject")
  }

  private fun createPanelSurface(config: PanelConfigOptions): PanelSurface {
    // A swapchain is requested only when a layer config exists; a texture is requested when there
    // is no layer or forceSceneTexture is set, so both can exist at once. The surface is protected
    // only when the layer is marked secure.
    val panelSurface =
        PanelSurface(
            scene,
            config.calcLayoutWidthInPx(),
            config.calcLayoutHeightInPx(),
            config.mips,
            config.samplerConfig,
            config.layerConfig != null,
            config.layerConfig == null || config.forceSceneTexture,
            config.effectShader,
            config.layerConfig?.secure == true)
    // The check keeps the log map, and the surface's toString, from being built when debug logging
    // is off.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Surface created",
          mapOf(
              "surface" to panelSurface.surface?.toString(),
              "isValid" to panelSurface.surface?.isValid))
    }
    return panelSurface
  }

  public fun detachDisplay() {
    // Bumping the generation before clearing the pending surface makes any in-flight resize
    // completion see itself as stale.
    resizeGeneration += 1
    val pendingSurface = pendingPanelSurface
    pendingPanelSurface = null
    // Assigning -1 goes through the setter, which removes the current listener before storing -1.
    inputListenerId = -1
    panelDisplay?.destroy()
    panelDisplay = null
    // The pending surface is destroyed last, after the display that was rendering into it is gone;
    // errors are logged rather than thrown.
    pendingSurface?.let { destroyResizeSurface(it, "display-detached") }
  }

  public fun attachDisplay(
      ctxt: SpatialContext,
      clickButtons: Int,
      displayCreator: (PanelSurface) -> PanelDisplay
  ) {
    // At most one display per panel: a second attach logs an error and returns without calling
    // displayCreator, so the existing display and listener stay in place.
    if (panelDisplay != null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Panel already has a display attached",
            emptyMap())
      }
      return
    }

    // The display is created on the current surface, which after a completed resize is the resized
    // one.
    panelDisplay = displayCreator(panelSurface)
    // The setter removes any previous listener id before storing the new one.
    inputListenerId = addInputListener(PanelInputListener(ctxt, clickButtons, scene))
  }

  /**
   * Unlike the display property, this throws NullPointerException through the !! when no display
   * is attached.
   */
  @Deprecated("Use property 'display' instead", ReplaceWith("display"))
  public fun getDisplay(): PanelDisplay = panelDisplay!!

  @Deprecated("Use property 'texture' instead", ReplaceWith("texture"))
  public fun getTexture(): SceneTexture = panelShape.panelSurface.texture!!

  @Deprecated("Use property 'layer' instead", ReplaceWith("layer"))
  public fun getLayer(): SceneLayer? = panelShape.layer

  @Deprecated("Use property 'panelShapeConfig' instead", ReplaceWith("panelShapeConfig"))
  public fun getPanelShapeConfig(): PanelShapeConfig = panelShape.config

  @Deprecated("Use property 'swapchain' instead", ReplaceWith("swapchain"))
  public fun getSwapchain(): SceneSwapchain = panelShape.panelSurface.swapchain!!

  @Deprecated("Use property 'surface' instead", ReplaceWith("surface"))
  public fun getSurface(): Surface =
      checkNotNull(panelShape.panelSurface.surface) {
        "Surface accessed after PanelSceneObject was destroyed"
      }

  /**
   * The base scale and the shape's scale are kept in step; reshape reads the shape's scale back to
   * carry it across.
   */
  override fun setScale(scale: Vector3) {
    super.setScale(scale)
    panelShape.scale = scale
  }

  /**
   * Apply a UV crop to show only a portion of this panel's content surface. [Crop.NONE] restores
   * the full surface.
   *
   * Setting a crop also scales the panel's footprint by the crop's width and height.
   */
  @get:JvmName("crop")
  public var crop: Crop = Crop.NONE
    set(crop) {
      field = crop
      // The footprint follows the crop size: for example, a crop 0.5 wide and 1.0 high halves the
      // panel's width and keeps its height, so content is not stretched.
      setFootprintScale(crop.width, crop.height, 1.0f)
      applyTextureCrop()
    }

  /**
   * True while a non-NONE crop has been written to the material; lets applyTextureCrop skip
   * writing NONE to a material that was never cropped.
   */
  private var textureCropActive: Boolean = false

  private fun applyTextureCrop() {
    val crop = crop
    // Layer panels clip in the compositor by UV range; panels without a layer crop through the
    // first material's crop UVs instead.
    panelShape.layer?.let { panelLayer ->
      panelLayer.setClip(crop.minUV(), crop.maxUV())
    } ?: run {
      // apply texture crop if transitioning to or from NONE
      if (crop !== Crop.NONE || textureCropActive) {
        materials?.firstOrNull()?.setCropUV(crop.left, crop.top, crop.width, crop.height)
        textureCropActive = crop !== Crop.NONE
      }
    }
  }

  /**
   * Crop the panel to match a desired aspect ratio, relative to the aspect of the panel shape's
   * width and height.
   *
   * @param ratio desired width/height of the resulting region.
   */
  public fun setCropToAspect(ratio: Float) {
    val cfg = panelShape.config
    // Content aspect is shape width over height, for example 2.0 / 1.0 gives 2.0; a zero or
    // negative height falls back to 1 to avoid dividing by zero.
    val contentAspect =
        if (cfg.height > 0f) cfg.width / cfg.height else 1f
    // Assigning through the crop setter also rescales the footprint and applies the crop to the
    // layer or material.
    crop = Crop.aspect(ratio, contentAspect)
  }

  /** Remove the crop so the full panel surface is shown. */
  public fun clearCrop() {
    crop = Crop.NONE
  }

  override fun resolveInput() {
    // Input goes to the display only when one is attached; otherwise nothing happens.
    panelDisplay?.resolveInput()
  }

  /**
   * Swap the entity's panel shape for one built from [shapeConfig], keeping the current scale and
   * crop. Use to change shape type at runtime.
   */
  public fun reshape(shapeConfig: PanelShapeConfig) {
    // The scale is read before destruction so the new shape can take it over.
    val savedScale = panelShape.scale
    panelShape.destroy()
    // The right side still reads the old, destroyed shape, taking its surface for the new one; the
    // surface itself is not destroyed by reshaping.
    panelShape = PanelShape(scene, shapeConfig, panelShape.panelSurface, this)
    panelShape.scale = savedScale
    // The new shape has its own layer or material, so the current crop is applied to it again.
    applyTextureCrop()
  }

  private fun overrideConfigDimensions(entity: Entity?, config: PanelShapeConfig) {
    // Runs init on the config before any override; the overrides then replace only width and
    // height.
    config.init()
    entity?.let {
      // When the entity has a dimensions override, its x becomes the width and its y the height;
      // with no entity or no override, the config keeps its own values.
      val dims = PanelDimensionsOverrides.get(it)
      if (dims != null) {
        config.width = dims.x
        config.height = dims.y
      }
    }
  }

  /**
   * The shape goes first, then the display, which also drops the listener and any pending resize
   * surface, then the surface the shape was drawing, then the mesh, and the base cleanup last.
   */
  override fun destroyInternal() {
    panelShape.destroy()
    detachDisplay()
    panelSurface.destroy()
    mesh?.destroy()
    mesh = null
    super.destroyInternal()
  }

  /**
   * EXPERIMENTAL: Resizes the panel to the specified pixel dimensions using the panel's current
   * DPI. A new PanelSurface is created and handed to the display, and the panel shape is only
   * moved onto the new surface, with the old panel surface destroyed, once the display calls back.
   *
   * The method returns immediately. Until the display calls back, the current rendering continues
   * using the older surface.
   *
   * <p>Concurrent calls are tracked with a generation counter: if a newer resize supersedes an
   * in-flight one, the older resize's completion will no-op and destroy the intermediate surface,
   * ensuring only the latest size ends up rendered. If the display has been detached or replaced
   * before the resize operation completes, the resize operation will no-op.
   *
   * @param newWidthInPx The new width in pixels
   * @param newHeightInPx The new height in pixels
   * @param onResizeReady Optional callback passed on to the display's resize. If no display is
   * attached, the callback will not be invoked.
   */
  @SpatialSDKExperimentalAPI
  public fun resize(
      newWidthInPx: Int,
      newHeightInPx: Int,
      onResizeReady: PanelResizeReadinessHandler? = null
  ) {
    val display = panelDisplay
    if (display == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: no display attached",
            emptyMap())
      }
      return
    }

    // Reuses the display's current DPI so only the pixel size changes; the DPI overload does the
    // rest.
    val currentDPI = display.surfaceDPI
    resize(newWidthInPx, newHeightInPx, currentDPI, onResizeReady)
  }

  /**
   * EXPERIMENTAL: Resizes the panel to the specified pixel dimensions and DPI. A new PanelSurface
   * is created and handed to the display, and the panel shape is only moved onto the new surface,
   * with the old panel surface destroyed, once the display calls back.
   *
   * The method returns immediately. Until the display calls back, the current rendering continues
   * using the older surface.
   *
   * <p>Concurrent calls are tracked with a generation counter: if a newer resize supersedes an
   * in-flight one, the older resize's completion will no-op and destroy the intermediate surface,
   * ensuring only the latest size ends up rendered. If the display has been detached or replaced
   * before the resize operation completes, the resize operation will no-op.
   *
   * @param newWidthInPx The new width in pixels
   * @param newHeightInPx The new height in pixels
   * @param dpi The DPI to use for the resized panel
   * @param onResizeReady Optional callback passed on to the display's resize. If no display is
   * attached, the callback will not be invoked.
   */
  @SpatialSDKExperimentalAPI
  public fun resize(
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizeReady: PanelResizeReadinessHandler? = null,
  ) {
    val display = panelDisplay
    if (display == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: no display attached",
            emptyMap())
      }
      return
    }

    // The new surface copies every setting of the current one except its pixel size, so the layer
    // or texture mode, mips, sampler, shader and protection all carry over.
    val resizePanelSurface =
        PanelSurface(
            scene,
            newWidthInPx,
            newHeightInPx,
            panelSurface.mips,
            panelSurface.samplerConfig,
            panelSurface.useSwapchain,
            panelSurface.useTexture,
            panelSurface.fragmentShader,
            panelSurface.isProtected)

    // A surface that failed to create is destroyed at once, and the panel keeps its current
    // surface and any pending resize.
    if (resizePanelSurface.surface == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: failed to create new surface",
            emptyMap())
      }
      resizePanelSurface.destroy()
      return
    }

    // Captured now so the completion destroys the surface that was current when this request
    // started.
    val oldPanelSurface = panelSurface

    resizeGeneration += 1
    val thisGeneration = resizeGeneration
    val previousPending = pendingPanelSurface
    // The newest request replaces the pending slot, and the one it supersedes is destroyed right
    // away instead of waiting for its callback.
    pendingPanelSurface = resizePanelSurface
    previousPending?.let { destroyResizeSurface(it, "resize-superseded") }

    // The display renders into the new surface and calls the lambda when it is ready; the lambda
    // is the only place the panel switches surfaces.
    display.resize(
        resizePanelSurface,
        newWidthInPx,
        newHeightInPx,
        dpi,
        {
          // The surface was already dropped by a later resize or a detach.
          if (pendingPanelSurface !== resizePanelSurface) return@resize
          // A newer resize started or the display changed since this request.
          if (resizeGeneration != thisGeneration || panelDisplay !== display) {
            // The pending slot is cleared before destroying so nothing else tries to destroy the
            // same surface.
            pendingPanelSurface = null
            destroyResizeSurface(resizePanelSurface, "resize-superseded")
            return@resize
          }
          pendingPanelSurface = null
          try {
            // The shape moves first, then the field is updated; if the shape throws, panelSurface
            // still names the old surface, which stays alive.
            panelShape.resize(scene, resizePanelSurface)
            panelSurface = resizePanelSurface
            // The old surface is destroyed only after the shape and the field point at the new
            // one, so rendering never reads a destroyed surface.
            oldPanelSurface.destroy()
            // The resized surface has a new layer or material, so the current crop is applied
            // again.
            applyTextureCrop()
          } catch (e: Exception) {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.ERROR,
                  logger.category,
                  logger.scopeName,
                  "Resize swap failed",
                  mapOf("exception" to e.toString()))
            }
            // The new surface is destroyed only if the swap had not yet made it current; once it
            // is current it belongs to the panel and is kept.
            if (panelSurface !== resizePanelSurface) {
              destroyResizeSurface(resizePanelSurface, "resize-swap-failed")
            }
          }
        },
        onResizeReady)
  }

  /**
   * Exceptions from destroy are logged with the reason and swallowed, so cleanup inside resize
   * callbacks and detachDisplay never throws.
   */
  private fun destroyResizeSurface(panelSurface: PanelSurface, reason: String) {
    try {
      panelSurface.destroy()
    } catch (destroyError: Exception) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to destroy resize surface",
            mapOf("reason" to reason, "exception" to destroyError.toString()))
      }
    }
  }

  public fun getRootView(): View? {
    // Null when no display is attached; otherwise the display's root view.
    return panelDisplay?.rootView
  }
}
