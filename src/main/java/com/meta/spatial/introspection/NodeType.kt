/*
 * Kind of an introspection value: a gauge reads a current level, a counter only grows.
 */
package com.meta.spatial.introspection

enum class NodeType {
  Gauge,
  Counter,
}
