/*
 * A point of a glyph outline in the text plane.
 */
package com.meta.spatial.toolkit

data class Point2D(val x: Float, val y: Float)
