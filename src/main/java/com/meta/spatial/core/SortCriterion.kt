/*
 * One key of a query's sort order: the attribute, the property within it (vector or pose
 * component, 0 otherwise) and the direction (0 ascending, 1 descending). The subclass names the
 * attribute's type.
 */
package com.meta.spatial.core

open class SortCriterion(val attrId: Int, val propCode: Int, val sortOption: Int)

class IntSortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class LongSortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class FloatSortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class StringSortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class EntitySortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class TimeSortCriterion(attrId: Int, sortOption: Int = 0) : SortCriterion(attrId, 0, sortOption)

class Vector2SortCriterion(attrId: Int, propCode: Int, sortOption: Int = 0) :
    SortCriterion(attrId, propCode, sortOption)

class Vector3SortCriterion(attrId: Int, propCode: Int, sortOption: Int = 0) :
    SortCriterion(attrId, propCode, sortOption)

class Vector4SortCriterion(attrId: Int, propCode: Int, sortOption: Int = 0) :
    SortCriterion(attrId, propCode, sortOption)

class PoseSortCriterion(attrId: Int, propCode: Int, sortOption: Int = 0) :
    SortCriterion(attrId, propCode, sortOption)
