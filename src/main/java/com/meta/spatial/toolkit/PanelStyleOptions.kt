/*
 * Style options for a panel: the theme its views are inflated with, if one is given.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class PanelStyleOptions(val themeResourceId: Int? = null) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    themeResourceId?.let { options.themeResourceId = it }
  }
}
