package com.meta.spatial.core

/**
 * Array wrappers for the data built by a [Query].
 * @property fullList List of components matched by a query.
 * @property sortList The list of components to sort on.
 * @property filterList The list of components to filter on.
 * @property filterIntList Int values used in the filter.
 * @property filterLongList Long values used in the filter.
 * @property filterFloatList Float values used in the filter.
 * @property filterStringList String values used in the filter.
 */
data class BuiltQuery(
    var fullList: IntArray,
    var sortList: IntArray?,
    var filterList: IntArray?,
    var filterIntList: IntArray?,
    var filterLongList: LongArray?,
    var filterFloatList: FloatArray?,
    var filterStringList: Array<String>?,
)
