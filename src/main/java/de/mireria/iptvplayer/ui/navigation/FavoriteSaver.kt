/*
 * Remembers a line's channel through LetzterSender.merken, passing the line id, the channel's
 * favoriteKey and the channel name.
 */
package de.mireria.iptvplayer.ui.navigation

import android.content.Context
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.launcher.LetzterSender

 public class FavoriteSaver(
    private val context: Context?,
    private val line: Line,
    private val channel: Channel
) { public suspend fun save(): Unit { LetzterSender.merken(
          context!!,
          line.id,
          channel.favoriteKey,
          channel.name
        ) } }
