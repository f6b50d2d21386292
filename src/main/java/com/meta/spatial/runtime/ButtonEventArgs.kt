/*
 * Arguments of the button and hover events a mesh entity receives ("buttonclick", "buttondown",
 * "buttonrelease", "hover", "hover_move"): where it was hit, which button (one ButtonBits bit) for
 * down and release, whether hovering started or stopped, and the data model the entity lives in.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

class ButtonClickEventArgs(val hitInfo: HitInfo, val dataModel: DataModel) : EventArgs() {
  companion object {
    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel) = ButtonClickEventArgs(hitInfo, dataModel)
  }
}

class ButtonDownEventArgs(val hitInfo: HitInfo, val dataModel: DataModel, val button: Int) :
    EventArgs() {
  companion object {
    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel, button: Int) =
        ButtonDownEventArgs(hitInfo, dataModel, button)
  }
}

class ButtonReleaseEventArgs(val hitInfo: HitInfo, val dataModel: DataModel, val button: Int) :
    EventArgs() {
  companion object {
    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel, button: Int) =
        ButtonReleaseEventArgs(hitInfo, dataModel, button)
  }
}

class ButtonHoverEventArgs(val hovering: Boolean, val dataModel: DataModel) : EventArgs() {
  companion object {
    fun fromHitInfo(hovering: Boolean, dataModel: DataModel) = ButtonHoverEventArgs(hovering, dataModel)
  }
}

class ButtonHoverMoveEventArgs(val hitInfo: HitInfo, val dataModel: DataModel) : EventArgs() {
  companion object {
    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel) = ButtonHoverMoveEventArgs(hitInfo, dataModel)
  }
}
