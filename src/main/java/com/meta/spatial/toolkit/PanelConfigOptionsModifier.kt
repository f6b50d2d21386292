/*
 * A piece of panel configuration (shape, display size, rendering, style, input) that writes its
 * values into a PanelConfigOptions when a panel's settings are turned into options.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

interface PanelConfigOptionsModifier {
  fun applyTo(options: PanelConfigOptions)
}
