/*
 * Orders channels by channelNumber with the supplied Any? comparator, which alone decides how
 * nulls and values rank.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

 public class ChannelNumberComparator(
    private val comparator: Comparator<Any?>
) : Comparator<Channel> { public override fun compare(a: Channel, b: Channel): Int { return comparator.compare(a.channelNumber, b.channelNumber) } }
