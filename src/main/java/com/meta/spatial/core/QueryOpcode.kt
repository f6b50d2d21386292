/*
 * Gives each query opcode a fixed negative integer encoding; fromInt maps an integer back and
 * throws NoSuchElementException on an unknown value.
 */
package com.meta.spatial.core

enum class QueryOpcode(val encoding: Int) {
    CHANGED(-1),
    HAS(-2),
    OR(-3),
    AND(-4),
    CHANGED_SINCE(-5),
    CHILDREN_OF(-6),
    HAS_CHANGED_SINCE(-7);

    companion object {
      private val map = values().associateBy(QueryOpcode::encoding)
      fun fromInt(encoding: Int) = map.getValue(encoding)
    }
}
