/*
 * An axis-aligned rectangle given by its min and max corners.
 */
package com.meta.spatial.core

@DoNotStrip
data class Bound2D(
    var min: Vector2 = Vector2(0f, 0f),
    var max: Vector2 = Vector2(0f, 0f),
)
