/*
 * Holds the one query type, DSL, encoded as -3; fromInt throws for any other value.
 */
package com.meta.spatial.core

enum class QueryType(val encoding: Int) {
  DSL(-3);
  companion object {
    private val map = values().associateBy(QueryType::encoding)
    fun fromInt(encoding: Int) = map.getValue(encoding)
  }
}
