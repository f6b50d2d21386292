/*
 * A condition on one long attribute: the comparison code and the index of the value it is
 * compared with in the builder's longs.
 */
package com.meta.spatial.core

class ByLongFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.LONG.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
