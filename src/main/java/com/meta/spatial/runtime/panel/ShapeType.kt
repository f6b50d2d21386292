/*
 * The shape type of the config a panel scene object was built with.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType

val PanelSceneObject.shapeType: PanelShapeType
  get() = panelShapeConfig.panelShapeType
