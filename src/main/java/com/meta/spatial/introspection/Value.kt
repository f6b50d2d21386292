/*
 * A value read from an introspection node.
 */
package com.meta.spatial.introspection

/**
 * Holds one typed reading, and value exposes it untyped for the formatters to print or put into
 * JSON.
 */
sealed class Value {
  abstract val value: Any

  data class LongValue(override val value: Long) : Value()

  data class DoubleValue(override val value: Double) : Value()

  data class StringValue(override val value: String) : Value()

  data class BoolValue(override val value: Boolean) : Value()
}
