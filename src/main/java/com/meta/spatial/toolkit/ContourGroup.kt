/*
 * A filled glyph region: its outer contour and the holes cut out of it.
 */
package com.meta.spatial.toolkit

data class ContourGroup(val outer: Contour, val holes: List<Contour>)
