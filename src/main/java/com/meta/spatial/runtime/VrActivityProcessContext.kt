/*
 * Snapshot of a VR activity that holds the process guard, kept for the message when a second VR
 * activity tries to start in the same process.
 */
package com.meta.spatial.runtime

data class VrActivityProcessContext(
    val pid: Int,
    val className: String,
    val taskId: Int,
    val isTaskRoot: Boolean,
    val intentFlags: String,
)
