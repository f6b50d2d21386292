/*
 * A flat compositor layer of the given size in meters, attached to a scene object.
 */
package com.meta.spatial.runtime

class SceneQuadLayer(
    scene: Scene,
    swapchain: SceneSwapchain,
    width: Float,
    height: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createQuadLayer(swapchain, width, height, pivotX, pivotY, stereoMode, sceneObject))
