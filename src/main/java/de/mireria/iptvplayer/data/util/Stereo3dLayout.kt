/*
 * The 3D layout of a picture: side by side, over and under, or flat. Stored by name in intents
 * and serialized with a Channel.
 */
package de.mireria.iptvplayer.data.util

import kotlinx.serialization.Serializable

/** 3D-Anordnung eines Bildes. */
@Serializable
enum class Stereo3dLayout {
    SideBySide,
    OverUnder,
    None,
}
