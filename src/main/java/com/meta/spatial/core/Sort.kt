/*
 * Maps each concrete SortCriterion subtype to the ordinal of its AttributePrimitive, which
 * SortBuilder writes as the criterion's type code. Because ordinals are used, reordering
 * AttributePrimitive changes the encoding. Any other subtype throws IllegalArgumentException.
 */
package com.meta.spatial.core

fun getSortCriterionCode(criterion: SortCriterion): Int =
    when (criterion) {
      is IntSortCriterion -> AttributePrimitive.INT.ordinal
      is LongSortCriterion -> AttributePrimitive.LONG.ordinal
      is FloatSortCriterion -> AttributePrimitive.FLOAT.ordinal
      is StringSortCriterion -> AttributePrimitive.STRING.ordinal
      is Vector2SortCriterion -> AttributePrimitive.VECTOR2.ordinal
      is Vector3SortCriterion -> AttributePrimitive.VECTOR3.ordinal
      is Vector4SortCriterion -> AttributePrimitive.VECTOR4.ordinal
      is PoseSortCriterion -> AttributePrimitive.POSE.ordinal
      is EntitySortCriterion -> AttributePrimitive.ENTITY.ordinal
      is TimeSortCriterion -> AttributePrimitive.TIME.ordinal
      else -> throw IllegalArgumentException("Unknown sort criterion type for $criterion")
    }
