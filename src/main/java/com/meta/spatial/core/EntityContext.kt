/*
 * Process-wide access to the current data model, component manager, system manager and base href.
 * The activity or service installs suppliers once; every getter asks its supplier anew and gives
 * null while none is installed.
 */
package com.meta.spatial.core

import android.net.Uri

object EntityContext {
  private var dataModel: (() -> DataModel)? = null
  private var componentManager: (() -> ComponentManager)? = null
  private var systemManager: (() -> SystemManager)? = null
  private var baseHref: (() -> Uri)? = null

  fun getDataModel(): DataModel? = dataModel?.invoke()

  fun getComponentManager(): ComponentManager? = componentManager?.invoke()

  fun getSystemManager(): SystemManager? = systemManager?.invoke()

  fun getBaseHref(): Uri? = baseHref?.invoke()

  fun setGetDataModel(supplier: () -> DataModel) {
    dataModel = supplier
  }

  fun setGetComponentManager(supplier: () -> ComponentManager) {
    componentManager = supplier
  }

  fun setGetSystemManager(supplier: () -> SystemManager) {
    systemManager = supplier
  }

  fun setGetBaseHref(supplier: () -> Uri) {
    baseHref = supplier
  }
}
