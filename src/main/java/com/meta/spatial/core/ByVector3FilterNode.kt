/*
 * Filter node for a three-component vector attribute: withCondition records the comparison code
 * and the position the value takes when appended to the builder's shared float list.
 */
package com.meta.spatial.core

class ByVector3FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(
            AttributePrimitive.VECTOR3.ordinal,
            attrId,
            propId,
        ),
        filterBuilder,
    ) {
  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so the stored index points at the value appended next.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
