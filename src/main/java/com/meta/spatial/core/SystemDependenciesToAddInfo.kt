/*
 * Arguments for adding one system's declared dependencies to the graph of its priority group.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

data class SystemDependenciesToAddInfo(
    val systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>,
    val clazz: KClass<out SystemBase>,
    val dependencySet: Set<SystemDependencyConfig>,
)
