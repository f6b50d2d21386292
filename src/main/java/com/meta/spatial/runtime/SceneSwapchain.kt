/*
 * A swapchain held by the engine, known by its handle; compositor layers draw from it.
 */
package com.meta.spatial.runtime

class SceneSwapchain(val handle: Long)
