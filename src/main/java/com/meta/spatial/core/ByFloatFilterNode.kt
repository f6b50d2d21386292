/*
 * A condition on one float attribute. The value and, right after it, the tolerance of the
 * comparison go into the builder's floats; strict comparisons use tolerance 0.
 */
package com.meta.spatial.core

class ByFloatFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.FLOAT.ordinal, attrId), filterBuilder) {

  internal fun withCondition(value: Float, contId: Int, epsilon: Float = 0f) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
    filterBuilder.filterValues.floats.add(epsilon)
  }
}
