/*
 * Declared type of a component attribute as a companion's attributeMetaData reports it; kept in the
 * ComponentManager's attribute info.
 */
package com.meta.spatial.core

enum class RegisteredAttributeType {
  BOOLEAN,
  INT,
  LONG,
  FLOAT,
  STRING,
  ENUM,
  COLOR4,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  ENTITY,
  TIME,
  UUID,
  URI,
  MAP,
}
