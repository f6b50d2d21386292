/*
 * Storage type of an attribute in the data model. The ordinal is the code sent to the native
 * store and written into companions' attributeTypes, so the order must not change.
 */
package com.meta.spatial.core

enum class AttributePrimitive {
  DEFAULT,
  INT,
  LONG,
  FLOAT,
  STRING,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  ENTITY,
  TIME,
  UUID,
  MAP,
  TUPLE,
  URI;

  companion object {
    private val all = values()

    fun fromIndex(index: Int): AttributePrimitive = all[index]
  }
}
