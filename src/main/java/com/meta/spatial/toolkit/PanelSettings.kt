/*
 * The settings a panel registration asks for per entity; they become the PanelConfigOptions the
 * PanelSceneObject is built with.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

interface PanelSettings {
  fun toPanelConfigOptions(): PanelConfigOptions
}
