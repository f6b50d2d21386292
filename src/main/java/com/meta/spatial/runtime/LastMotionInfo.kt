/*
 * What a controller last did on a panel: the pixel position, whether a click button was held, and
 * the down time of its events.
 */
package com.meta.spatial.runtime

data class LastMotionInfo(
    val lastX: Float,
    val lastY: Float,
    val pressed: Boolean,
    val downTime: Long,
)
