/*
 * Whether a mesh or panel is hit by controller rays (a line test against its triangles) or
 * ignored by them.
 */
package com.meta.spatial.toolkit

enum class MeshCollision {
  LineTest,
  NoCollision,
}
