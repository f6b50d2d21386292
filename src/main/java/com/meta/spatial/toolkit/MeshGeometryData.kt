/*
 * Flat vertex and index arrays of a generated mesh: three position floats, three normal floats,
 * two UV floats and one ARGB colour per vertex, and three indices per triangle.
 */
package com.meta.spatial.toolkit

class MeshGeometryData(
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    val colors: IntArray,
    val indices: IntArray,
)
