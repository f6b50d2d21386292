/*
 * One entry of the download queue as the recordings page shows it: its id, the label (also the
 * channel name the queue waits for) and, after a failed start, the error text.
 */
package de.mireria.iptvplayer.data.download

data class QueuedDownload(val id: String, val label: String, val error: String? = null)
