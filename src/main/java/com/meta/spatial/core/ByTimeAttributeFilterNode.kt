/*
 * A condition on one time attribute: the comparison code and the time compared with, kept in the
 * builder's longs.
 */
package com.meta.spatial.core

class ByTimeAttributeFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.TIME.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
