/*
 * A message that names the channel its answer should go to.
 */
package com.meta.spatial.channels

interface ChannelCarrier<T : ChannelMessage> {
  val responseChannel: ChannelRef<T>?
}
