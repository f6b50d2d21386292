/*
 * Base for typed component attributes that keeps each attribute's version in the owning
 * component's attributeVersions array at attributeIndex, so versions live with the component
 * rather than with the attribute object. Subclasses run both checks before handing out a value;
 * the recycled check always throws, while the age check only logs, and only in debug builds.
 */
package com.meta.spatial.core

abstract class TypedAbstractAttribute<T : Any>(
    protected val key: Int,
    protected val component: ComponentBase,
    internal val attributeIndex: Int
) : AbstractAttribute {
  override var version: ULong
    get() = component.attributeVersions[attributeIndex]
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  fun checkIfComponentIsRecycled() {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
  }

  fun checkIfComponentIsOld() {
    if (BuildConfig.DEBUG) {
      if (component.creationCount > 0L) {
        // Example: a component with creationCount 5, read when DM_Stats_Reset_Count is 7, gives 2
        // and warns; at 6 the difference is 1 and nothing is logged. A creationCount of 0 skips
        // the check entirely.
        val countDifference = DM_Stats_Reset_Count - component.creationCount
        if (countDifference > 1L) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.ECS)) {
            SpatialLogger.log(
                SpatialLogger.Level.WARN,
                SpatialLogger.Category.ECS,
                "SPATIAL",
                "Accessing data from an old component - components are meant to be short lived and not kept between ticks",
                mapOf(
                    "componentType" to component.javaClass.simpleName,
                    "componentCreationCount" to component.creationCount,
                    "currentResetCount" to DM_Stats_Reset_Count))
          }
        }
      }
    }
  }
}
