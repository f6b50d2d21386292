/*
 * Gives a component indexed get, set, remove and containsKey access to the map held by an
 * ExperimentalMapAttribute. Every operation first rejects recycled components. Get, set and remove
 * then stamp a fresh GlobalLastUpdate value on both the attribute and the component.
 */
package com.meta.spatial.core

class MapDelegate<KeyT : Any, ValT : Any>(
    private val component: ComponentBase,
    private val parent: ExperimentalMapAttribute<KeyT, ValT>,
) {

  operator fun get(k: KeyT): ValT {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }

    // This debug-only warning fires when the component was created more than one reset ago, for
    // example creationCount 5 with reset count 7. A creationCount of 0 skips the check.
    if (
        BuildConfig.DEBUG &&
            component.creationCount > 0L &&
            DM_Stats_Reset_Count - component.creationCount > 1L
    ) { // Allow access if its from the current tick
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.ECS)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            SpatialLogger.Category.ECS,
            "SPATIAL",
            "Accessing data from an old component in MapDelegate - components are meant to be short lived and not kept between ticks",
            mapOf(
                "componentType" to component.javaClass.simpleName,
                "componentCreationCount" to component.creationCount,
                "currentResetCount" to DM_Stats_Reset_Count,
            ),
        )
      }
    }

    // Reads bump the versions too, so version comparisons treat any fetched value as possibly
    // changed.
    parent.version = GlobalLastUpdate.incAndGet()
    component.lastMutationVersion = parent.version
    // An absent key throws instead of returning null.
    return parent.map[k]
        ?: throw RuntimeException(
            "attribute {$k} is not a map or the key or value type is not correct"
        )
  }

  operator fun set(k: KeyT, v: ValT) {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
    parent.map[k] = v
    val ver = GlobalLastUpdate.incAndGet()
    parent.version = ver
    component.lastMutationVersion = ver
  }

  fun remove(k: KeyT) {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
    parent.map.remove(k)
    val ver = GlobalLastUpdate.incAndGet()
    parent.version = ver
    component.lastMutationVersion = ver
  }

  /**
   * Unlike the other operations, this leaves both versions untouched.
   */
  fun containsKey(k: KeyT): Boolean {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
    return parent.map.containsKey(k)
  }
}
