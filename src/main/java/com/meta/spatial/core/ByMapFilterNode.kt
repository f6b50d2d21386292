/*
 * Builds a filter node over a map attribute whose condition is on a key. The key goes into the
 * builder's value list that matches its runtime type, and the node records which list (propId) and
 * which index (contValueIndex) hold it.
 */
package com.meta.spatial.core

class ByMapFilterNode<KeyType, ValueType>(val attrId: Int, filterBuilder: FilterBuilder) :
  FilterNode(
    FilterNodeType.FILTER,
    FilterFunctionInfo(AttributePrimitive.MAP.ordinal, attrId),
    filterBuilder,
  ) {

  internal fun withConditionKey(value: KeyType, contId: Int) {
    filterFunctionInfo!!.contId = contId
    when (value) {
      is String -> {
        filterFunctionInfo!!.propId = AttributePrimitive.STRING.ordinal
        // The index is read before add, so it points at the element about to be appended; with two
        // strings already stored, this key lands at index 2.
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
        filterBuilder.filterValues.strings.add(value)
      }
      is Int -> {
        filterFunctionInfo!!.propId = AttributePrimitive.INT.ordinal
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
        filterBuilder.filterValues.ints.add(value)
      }
      is Long -> {
        filterFunctionInfo!!.propId = AttributePrimitive.LONG.ordinal
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
        filterBuilder.filterValues.longs.add(value)
      }
      else -> throw IllegalArgumentException("Unsupported key type for ExperimentalMapAttribute")
    }
  }
}
