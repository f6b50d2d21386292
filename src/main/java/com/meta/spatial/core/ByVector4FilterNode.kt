/*
 * Filter node for a four-component vector attribute; withCondition sets the comparison code and
 * appends the value to the builder's shared float list, storing the index it lands at.
 */
package com.meta.spatial.core

class ByVector4FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(
            AttributePrimitive.VECTOR4.ordinal,
            attrId,
            propId,
        ),
        filterBuilder,
    ) {
  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
