/*
 * The one change counter of the process. Every attribute edit and every write to the data model
 * takes the next value as its stamp, so "changed since" queries can use the current value as
 * their cursor. It starts above 1 because fresh components carry version 1.
 */
package com.meta.spatial.core

import java.util.concurrent.atomic.AtomicLong

object GlobalLastUpdate {
  private val counter = AtomicLong(1)

  fun incAndGet(): ULong = counter.incrementAndGet().toULong()

  fun get(): ULong = counter.get().toULong()
}
