/*
 * A hand or controller side; side is the index the engine uses for it.
 */
package com.meta.spatial.core

enum class Hand(val side: Int) {
  LEFT(0),
  RIGHT(1),
}
