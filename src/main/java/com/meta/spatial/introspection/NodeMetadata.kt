package com.meta.spatial.introspection

/** Node metadata without its reader. */
data class NodeMetadata(
    val path: String,
    val type: NodeType,
    val visibility: Visibility,
    val description: String,
    val unit: String?,
)
