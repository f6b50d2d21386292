/*
 * Compares two channels only by channelNumber, delegating the ordering, including any null
 * handling, to the wrapped comparator.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

 public class ChannelNumberComparator2(
    private val comparator: Comparator<Any?>
) : Comparator<Channel> { public override fun compare(a: Channel, b: Channel): Int { return comparator.compare(a.channelNumber, b.channelNumber) } }
