/*
 * Grouping of channels keyed by groupTitle for Kotlin's Grouping operations such as eachCount or
 * fold; every sourceIterator call starts a fresh iterator over the source.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel
import kotlin.collections.Grouping

 public class ChannelGroupingSource(
    private val source: Iterable<Channel>
) : Grouping<Channel, String> { public override fun sourceIterator(): Iterator<Channel> { return source.iterator() } public override fun keyOf(element: Channel): String { return element.groupTitle } }
