/*
 * A condition that holds for entities allocated locally: the DEFAULT attribute type marks it, as
 * no attribute is read. It counts itself in the builder, since isLocal creates it directly.
 */
package com.meta.spatial.core

class IsLocalFilterNode(filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.DEFAULT.ordinal, 0), filterBuilder) {
  init {
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = this
  }
}
