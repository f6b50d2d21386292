package com.meta.spatial.core

/** Dependencies for a system. */
public data class SystemDependencies(
    val mustRunBefore: Set<SystemDependencyConfig>? = null,
    val mustRunAfter: Set<SystemDependencyConfig>? = null,
)
