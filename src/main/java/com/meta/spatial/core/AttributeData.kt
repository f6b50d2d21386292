/*
 * Typed handles on attributes for filters: a component's companion exposes one per attribute,
 * holding the attribute id, and FilterBuilder.by picks the comparisons that fit the type.
 */
package com.meta.spatial.core

class IntAttributeData(val id: Int)

class LongAttributeData(val id: Int)

class FloatAttributeData(val id: Int)

class BooleanAttributeData(val id: Int)

class StringAttributeData(val id: Int)

class EnumAttributeData(val id: Int)

class UUIDAttributeData(val id: Int)

class Vector2AttributeData(val id: Int)

class Vector3AttributeData(val id: Int)

class Vector4AttributeData(val id: Int)

class PoseAttributeData(val id: Int)

class EntityAttributeData(val id: Int)

class TimeAttributeData(val id: Int)

class Color4AttributeData(val id: Int)

class URIAttributeData(val id: Int)

class ExperimentalMapAttributeData<KeyType, ValueType>(val id: Int)
