/*
 * A condition on one string attribute: the comparison code and the index of the value it is
 * compared with in the builder's strings.
 */
package com.meta.spatial.core

class ByStringFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.STRING.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: String, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
    filterBuilder.filterValues.strings.add(value)
  }
}
