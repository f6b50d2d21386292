/*
 * The type name a glXF gives a component attribute (e.g. "Float", "Vector3", an enum class name).
 */
package com.meta.spatial.toolkit

class GLXFAttributeTypeReference(val type: String)
