/*
 * Immutable record of one GLXF asset: its URI, its index, and an optional name, scene, list of
 * node names and transform type.
 */
package com.meta.spatial.toolkit

import android.net.Uri

data class GLXFAsset(
    val uri: Uri,
    val index: Int,
    val name: String? = null,
    val scene: String? = null,
    val assetNodes: List<String>? = null,
    val transform: GLTFTransformType = GLTFTransformType.UNDEFINED
) {
  companion object {
    /**
     * Sentinel value with an empty URI and index -1.
     */
    fun nullGLXFAsset() = GLXFAsset(Uri.EMPTY, -1)
  }
}
