/*
 * A filter or AND node over one pose component chosen by propId. withCondition appends the float
 * operand to the builder's float list and stores its index and comparison id on the node.
 */
package com.meta.spatial.core

class ByPoseFilterNode(
  attrId: Int,
  propId: Int,
  filterNodeType: FilterNodeType = FilterNodeType.FILTER,
  filterBuilder: FilterBuilder,
) :
  FilterNode(
    filterNodeType,
    FilterFunctionInfo(AttributePrimitive.POSE.ordinal, attrId, propId),
    filterBuilder,
  ) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
