/*
 * Holds attribute info keyed by Int, alongside an integer version.
 */
package com.meta.spatial.core

internal class MutableAttributeInfoMap(
    var map: MutableMap<Int, AttributeInfo> = mutableMapOf(),
    var version: Int = 0,
)
