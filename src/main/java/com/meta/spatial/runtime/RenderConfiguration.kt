/*
 * Rendering settings a VR activity hands to the runtime when it initializes it.
 */
package com.meta.spatial.runtime

/**
 * @property suggestRenderSizeScale scale applied to the runtime's recommended eye buffer size.
 */
class RenderConfiguration(val suggestRenderSizeScale: Float = 1.0f)
