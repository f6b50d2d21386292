/*
 * Holds a filter on one component of a two-float vector attribute, chosen by propId.
 */
package com.meta.spatial.core

/** Builder class for vector2 operations */
@Suppress("unused")
class ByVector2FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) : FilterNode(filterNodeType, FilterFunctionInfo(AttributePrimitive.VECTOR2.ordinal, attrId, propId), filterBuilder) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The index is taken before the append, so it names the slot where value is stored.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
