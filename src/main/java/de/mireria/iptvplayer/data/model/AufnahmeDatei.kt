package de.mireria.iptvplayer.data.model

import de.mireria.iptvplayer.data.util.Stereo3dLayout

/** Eine Aufnahme-Datei. */
data class AufnahmeDatei(
    val path: String,
    val folder: String,
    val name: String,
    val sizeBytes: Long,
    val modifiedAt: String,
    val inProgress: Boolean,
    val url: String,
    /** 3D-Layout der Aufnahme, falls bekannt. */
    val stereo: Stereo3dLayout? = null,
)
