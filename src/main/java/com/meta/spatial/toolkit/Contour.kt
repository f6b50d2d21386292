/*
 * One closed outline of a glyph, as its points in order (the last joins back to the first).
 */
package com.meta.spatial.toolkit

data class Contour(val points: List<Point2D>)
