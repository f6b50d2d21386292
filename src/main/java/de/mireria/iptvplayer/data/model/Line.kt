/*
 * Value holding a host with username and password under an id and name, serializable through
 * kotlinx.serialization.
 */
package de.mireria.iptvplayer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Line(val id: String, val name: String, val host: String, val username: String, val password: String)
