/*
 * A condition on one int attribute: the comparison code and the index of the value it is
 * compared with in the builder's ints.
 */
package com.meta.spatial.core

class ByIntFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.INT.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: Int, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
    filterBuilder.filterValues.ints.add(value)
  }
}
