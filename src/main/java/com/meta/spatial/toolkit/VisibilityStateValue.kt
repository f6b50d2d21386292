/*
 * An entity's own visibility: take it from the TransformParent chain, or force it visible or
 * hidden.
 */
package com.meta.spatial.toolkit

enum class VisibilityStateValue {
  INHERIT,
  VISIBLE,
  HIDDEN,
}
