package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * Represents a node within a gltf asset file.
 *
 * A leaf node is a node that has no children (meaning no other GLXFInternalNode or GLXFLeafNode
 * are connected to it via parenting).
 */
internal class GLXFLeafNode(
    entity: Entity,
    transform: GLXFNodeTransform,
    name: String? = null,
    asset: GLXFAsset,
) :
    GLXFNode(
        entity = entity,
        transform = transform,
        name = name,
        asset = asset,
    )
