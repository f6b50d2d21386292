/*
 * Orders channels by channelNumber, delegating to an untyped comparator.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

/** Sort channels by their channel number using the given comparator. */
private class ChannelNumberComparator(
    private val comparator: Comparator<Any?>,
) : Comparator<Channel> {

    /**
     * Null numbers pass straight to the delegate, which decides their order.
     */
    override fun compare(a: Channel, b: Channel): Int =
        comparator.compare(a.channelNumber, b.channelNumber)
}
