/*
 * One declared ordering dependency on a system class. A required dependency that is never
 * registered stops the sort; an optional one is skipped.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

data class SystemDependencyConfig(
    val clazz: KClass<out SystemBase>,
    val isRequired: Boolean = true,
)
