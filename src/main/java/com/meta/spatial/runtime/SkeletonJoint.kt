/*
 * One joint of a tracked body skeleton: its index, its parent's index and its pose.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Pose

data class SkeletonJoint(val jointIndex: Int, val parentJointIndex: Int, val pose: Pose)
