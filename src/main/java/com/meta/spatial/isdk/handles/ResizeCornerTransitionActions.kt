package com.meta.spatial.isdk.handles

/** Alpha and thickness animations to apply to a resize corner, if any. */
internal data class ResizeCornerTransitionActions(
    val alphaAnimation: PanelHandleAnimation?,
    val thicknessAnimation: PanelHandleAnimation?,
)
