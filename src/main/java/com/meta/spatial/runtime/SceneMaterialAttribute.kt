/*
 * Declares one named input of a custom shader, with its value type.
 */
package com.meta.spatial.runtime

class SceneMaterialAttribute(val name: String, val type: SceneMaterialDataType)
