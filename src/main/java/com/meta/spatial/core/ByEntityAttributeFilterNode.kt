/*
 * A condition on one entity attribute: the id of the entity compared with, kept in the builder's
 * longs.
 */
package com.meta.spatial.core

class ByEntityAttributeFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.ENTITY.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
