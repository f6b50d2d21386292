/*
 * What the ComponentManager keeps per registered component class: the factory for a default
 * instance, the name, the type id and the companion.
 */
package com.meta.spatial.core

class ComponentInfo(
    val factory: () -> ComponentBase,
    val name: String,
    val typeID: Int,
    val companion: ComponentCompanion?,
)
