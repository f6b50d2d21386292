/*
 * Builds the factory that turns an entity into a PanelSceneObject. Callers set at most one
 * creation source (intent, view creator, activity class, layout id or a whole custom creator) and
 * queue config and panel modifiers through chained calls. panelCreator then returns a function
 * that runs init, checks the sources, builds the panel from the chosen source and applies the
 * panel modifiers. The returned function reads the registration's fields when it runs, so
 * modifiers added before a panel is built still affect it.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.content.Intent
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Describes how the [PanelSceneObject] for an Entity with a Panel Component is created.
 * By default, the PanelRegistration will create a [PanelSceneObject] from a
 * [registrationId]-matching layout, except in the case one of [panelIntent], [viewCreator],
 * [activityClass], [layoutResourceId], or [panelCreator] are set. The [registrationId] will be used
 * as the Panel resourceId.
 *
 * @param registrationId the id of this registration, also used as the Panel resourceId.
 * @param init an optional callback to initialize the entity before its panel is created. It is not
 * invoked when a custom panelCreator is set.
 */
public open class PanelRegistration(
    public val registrationId: Int,
    public val init: PanelRegistration.(Entity) -> Unit = {}
) {

  public var activityClass: Class<*>? = null

  public var layoutResourceId: Int? = null

  /**
   * Use an Intent to create a panel
   *
   * If set, this takes precedence over other panel creation methods
   */
  public var panelIntent: Intent? = null

  /**
   * Use a custom view to create a panel
   * If set, this takes precedence over activityClass and layoutResourceId
   */
  protected var viewCreator: ((Context) -> View)? = null

  protected var panelCreator: ((Entity) -> PanelSceneObject)? = null

  protected var configModifiers: ArrayDeque<(PanelConfigOptions) -> Unit> = ArrayDeque()

  protected var panelModifiers: ArrayDeque<(PanelSceneObject) -> Unit> = ArrayDeque()

  // Counts the creation sources that are set and throws IllegalArgumentException when more than
  // one is, for example when both layoutResourceId and view(...) are set.
  protected fun validate() {
    require(
        listOf(
                activityClass != null,
                layoutResourceId != null,
                panelIntent != null,
                viewCreator != null,
                panelCreator != null)
            .count { it } <= 1) {
          "Only one of activityClass, layoutResourceId, panelIntent, viewCreator, or panelCreator can be set in PanelRegistration"
        }
  }

  public open fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    // A custom creator is returned as is, so init, configModifiers and panelModifiers are never
    // applied to panels it creates.
    if (this.panelCreator != null) {
      // If the panelCreator is already set, we don't want to override it.
      validate()
      return this.panelCreator as (Entity) -> PanelSceneObject
    }
    return { entity ->
      val self = this
      self.init(entity)
      // Validation runs after init, so init may itself set one creation source.
      validate()
      val panelSceneObject =
          when {
            self.panelIntent != null ->
                PanelSceneObject(
                    scene,
                    spatialContext,
                    self.panelIntent!!,
                    entity,
                    self.configOptions(),
                )
            self.viewCreator != null ->
                PanelSceneObject(
                    scene,
                    spatialContext,
                    entity,
                    self.configOptions(),
                    self.viewCreator!!,
                )
            self.activityClass != null ->
                PanelSceneObject(
                    scene,
                    spatialContext,
                    self.activityClass!!,
                    entity,
                    self.configOptions(),
                )
            else ->
                PanelSceneObject(
                    scene,
                    spatialContext,
                    self.layoutResourceId ?: self.registrationId,
                    entity,
                    self.configOptions())
          }

      // Modifiers run in deque order, so blocks added with overriding = true run last and their
      // changes win.
      self.panelModifiers.forEach { it(panelSceneObject) }
      panelSceneObject
    }
  }

  public fun panelComponent(): Panel {
    return Panel(registrationId)
  }

  /**
   * Adds a configuration modifier to be applied ontop of existing ones.
   * Note that its the caller's responsibility to be idempotent when overwriting derived config.
   *
   * The order of application is controlled by [overriding]
   */
  public fun config(overriding: Boolean = true, block: PanelConfigOptions.() -> Unit): PanelRegistration {
    // Appending makes the block run after the existing ones, and prepending makes it run first.
    // For example, config { x = 1 } followed by config(false) { x = 2 } leaves the deque as [x =
    // 2, x = 1], so x ends as 1.
    if (overriding) {
      configModifiers.addLast(block)
    } else {
      configModifiers.addFirst(block)
    }
    return this
  }

  /**
   * Adds a panel mutator callback.
   *
   * The order of application is controlled by [overriding]
   */
  public fun panel(
      overriding: Boolean = true,
      block: PanelSceneObject.() -> Unit,
  ): PanelRegistration {
    if (overriding) {
      panelModifiers.addLast(block)
    } else {
      panelModifiers.addFirst(block)
    }
    return this
  }

  // Builds a fresh PanelConfigOptions on every call and applies every modifier to it in deque
  // order.
  protected fun configOptions() =
      PanelConfigOptions().apply { configModifiers.forEach { it(this) } }

  /**
   * Sets a custom view creator for this [PanelRegistration].
   */
  public fun view(block: (Context) -> View): PanelRegistration {
    viewCreator = block
    return this
  }
}
