/*
 * Input options for a panel: which controller buttons count as a click on it, if given.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class PanelInputOptions(val clickButtons: Int? = null) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    clickButtons?.let { options.clickButtons = it }
  }
}
