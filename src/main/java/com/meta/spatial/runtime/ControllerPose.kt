/*
 * A tracked pose with the tracking status flags the engine reported for it.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Pose

data class ControllerPose(val pose: Pose, val flags: Int)
