/*
 * Packages the output of a FilterBuilder into one holder: the main filter list plus separate int,
 * long, float and string value arrays. They are read once, so the same filter can be passed to
 * many queries. fromBuilder is the only factory shown and fills every field from a single builder.
 */
package com.meta.spatial.core

/**
 * Holds prebuilt filter data for entity queries, so the same filter can be reused without being
 * rebuilt for every query.
 */
@SpatialSDKExperimentalAPI
class CachedQueryFilterData(
    val filterList: IntArray?,
    val filterIntList: IntArray,
    val filterLongList: LongArray,
    val filterFloatList: FloatArray,
    val filterStringList: Array<String>,
) {
  companion object {
    /**
     * Creates a [CachedQueryFilterData] from a [FilterBuilder]. This uses a [FilterBuilder] to
     * construct the filter data that will be used for the cached query.
     *
     * @param builder The [FilterBuilder] to use for creating the filter data.
     * @return A [CachedQueryFilterData] object containing the filter data.
     */
    fun fromBuilder(builder: FilterBuilder): CachedQueryFilterData {
      val filterList = builder.build()

      val filterIntList = builder.intArray ?: IntArray(0)
      val filterLongList = builder.longArray ?: LongArray(0)
      val filterFloatList = builder.floatArray ?: FloatArray(0)
      val filterStringList = builder.stringArray ?: arrayOf()

      // build() runs before the typed arrays are read. An empty built list is stored as null, so
      // filterList is null exactly when the builder produced no entries.
      return CachedQueryFilterData(
          filterList = if (filterList.isEmpty()) null else filterList,
          filterIntList = filterIntList,
          filterLongList = filterLongList,
          filterFloatList = filterFloatList,
          filterStringList = filterStringList)
    }
  }
}
