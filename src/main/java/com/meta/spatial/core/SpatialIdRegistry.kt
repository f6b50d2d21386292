/*
 * Holds two name-to-ID maps: component IDs keyed by name, and attribute IDs keyed by "Class.prop".
 * Each lookup calls error(), which throws IllegalStateException, both when the maps were never
 * installed and when the key is absent. Installed maps remain until reset clears them.
 */
package com.meta.spatial.core

/**
 * Build-time-assigned component and attribute ID lookup.
 *
 * The ID maps must be provided through [install] before any lookup.
 */
object SpatialIdRegistry {
  private var componentIds: Map<String, Int>? = null
  private var attributeIds: Map<String, Int>? = null

  /**
   * Both maps are replaced together, and they are stored as given, not copied.
   */
  fun install(componentMap: Map<String, Int>, attributeMap: Map<String, Int>) {
    componentIds = componentMap
    attributeIds = attributeMap
  }

  fun component(name: String): Int {
    val m = componentIds ?: error(
      "SpatialIdRegistry.install(...) was not called before component '$name' was loaded"
    )
    return m[name] ?: error(
      "No component ID assigned for '$name'. Build-time ID assignment did not see this component's schema."
    )
  }

  fun attribute(className: String, propName: String): Int {
    val m = attributeIds ?: error(
      "SpatialIdRegistry.install(...) was not called before attribute '$className.$propName' was loaded"
    )
    // Attribute keys join class and property with a dot, for example "Foo.bar".
    val key = "$className.$propName"
    return m[key] ?: error(
      "No attribute ID assigned for '$key'. Build-time ID assignment did not see this attribute's schema."
    )
  }

  /** Reset state. */
  @SpatialSDKInternalTestingAPI
  fun reset() {
    // After reset, every lookup throws until install is called again.
    componentIds = null
    attributeIds = null
  }
}
