/*
 * Per-component-type metadata that ComponentBase queries to map attribute keys, string names,
 * types and enum classes to slot indices. The default bodies describe a type with no attributes,
 * where keyToIndex returns -1 for every key. The three map functions throw unless overridden, so
 * string-key lookups in ComponentBase need them implemented.
 */
package com.meta.spatial.core

interface ComponentCompanion {
  val id: Int

  /** The creation function for the default instance of the Component. */
  val createDefaultInstance: () -> ComponentBase

  /** The set of components that this component depends on. */
  fun dependents(): Array<Int> {
    return emptyArray()
  }

  /** The number of attributes for the component. */
  fun attributeCount(): Int = 0

  /** The number of types for the attributes of the component. */
  fun attributeTypeCounts(): IntArray = IntArray(0)

  /** The keys of the attributes for the component as an Array of Int. */
  fun attributeKeys(): IntArray = IntArray(0)

  /** The types of the attributes for the component. */
  fun attributeTypes(): IntArray = IntArray(0)

  /** The names of the attributes for the component. */
  fun attributeNames(): Array<String> = emptyArray()

  /** A function to convert from a key to an index */
  fun keyToIndex(key: Int): Int = -1

  fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
    throw RuntimeException("attributeMetaData not implemented")
  }

  /**
   * ComponentBase treats a null result as an absent attribute, so unknown names should map to
   * null.
   */
  fun keyStringToKeyIntMap(keyString: String): Int? {
    throw RuntimeException("keyStringToKeyIntMap not implemented")
  }

  fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
    throw RuntimeException("enumClassesMap not implemented")
  }
}
