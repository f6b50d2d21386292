/*
 * Models a glXF node that owns child nodes, adding the child list, the set of child indices and a
 * root flag to the shared GLXFNode fields. A new node defaults to being a root with no children
 * and the null asset.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * Represents a node within a gltf asset file.
 *
 * An internal node is a non-leaf node that has at least one child node (meaning at least one other
 * GLXFInternalNode or GLXFLeafNode).
 */
internal class GLXFInternalNode(
    entity: Entity,
    transform: GLXFNodeTransform,
    name: String? = null,
    asset: GLXFAsset = GLXFAsset.nullGLXFAsset(),
    internal var children: List<GLXFNode> = mutableListOf(),
    internal var childrenIndices: MutableSet<Int> = mutableSetOf(),
    internal var isRoot: Boolean = true,
) :
    GLXFNode(
        entity = entity,
        transform = transform,
        name = name,
        asset = asset,
    ) {

  /**
   * Returns a copy, so callers cannot add or remove entries in this node's children through the
   * returned list.
   */
  fun getChildren(): List<GLXFNode> {
    return children.toList()
  }
}
