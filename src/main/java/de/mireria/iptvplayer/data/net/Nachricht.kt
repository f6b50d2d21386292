/*
 * A message from the support service: a banner message to all, or a reply to a problem report.
 */
package de.mireria.iptvplayer.data.net

data class Nachricht(val id: String, val text: String)
