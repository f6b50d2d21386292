/*
 * Base of the nodes of a loaded glXF: the entity the node became, its glTF transform as loaded,
 * its name and the asset it places (the null asset when it places none).
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

abstract class GLXFNode(
    val entity: Entity,
    var transform: GLXFNodeTransform,
    val name: String?,
    val asset: GLXFAsset,
)
