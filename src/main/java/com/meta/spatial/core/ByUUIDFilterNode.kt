/*
 * Builds UUID filter nodes whose two children each hold one 64-bit half of a UUID, stored in the
 * builder's shared long value list.
 */
package com.meta.spatial.core

/** Builder class for UUID operations */
class ByUUIDFilterNode(
    attrId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) : FilterNode(filterNodeType, FilterFunctionInfo(AttributePrimitive.UUID.ordinal, attrId), filterBuilder) {

  /**
   * Requires left to be set first. The child's contValueIndex is the list size before the append,
   * so it points at msb: with two longs already stored, msb lands at index 2.
   */
  internal fun setMsb(msb: Long) {
    if (left == null) {
      throw IllegalStateException("Illegal filter node state")
    }
    left?.filterFunctionInfo!!.propId = 0
    left?.filterFunctionInfo!!.contId = 0
    left?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(msb)
  }

  internal fun setLsb(lsb: Long) {
    if (right == null) {
      throw IllegalStateException("Illegal filter node state")
    }
    right?.filterFunctionInfo!!.propId = 1
    right?.filterFunctionInfo!!.contId = 0
    right?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(lsb)
  }
}
