/*
 * The five ints of one filter condition: attribute type and id, the property compared (vector or
 * pose component, UUID half, map key type), the comparison code and the index of the value.
 */
package com.meta.spatial.core

class FilterFunctionInfo(
    val attrType: Int,
    val attrId: Int,
    var propId: Int = 0,
    var contId: Int = 0,
    var contValueIndex: Int = 0,
)
