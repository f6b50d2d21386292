/*
 * Pairs unmet system dependency configs with whether they are required.
 */
package com.meta.spatial.core

data class MissingSystemInfo(
    var missingEdges: MutableSet<SystemDependencyConfig>,
    var isRequired: Boolean,
)
