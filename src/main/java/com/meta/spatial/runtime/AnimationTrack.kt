/*
 * An animation stored in a mesh file: its name and the track id used to play it.
 */
package com.meta.spatial.runtime

class AnimationTrack(val name: String, val id: Int)
