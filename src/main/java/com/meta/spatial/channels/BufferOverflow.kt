/*
 * What a channel does when its buffer is full: suspend the sender, drop the oldest or the newest
 * element, or throw ChannelFullException.
 */
package com.meta.spatial.channels

enum class BufferOverflow {
  SUSPEND,
  DROP_OLDEST,
  DROP_LATEST,
  THROW,
}
