/*
 * A cylindrical compositor layer, given by radius, arc angle in radians and aspect ratio, attached
 * to a scene object.
 */
package com.meta.spatial.runtime

class SceneCylinderLayer(
    scene: Scene,
    swapchain: SceneSwapchain,
    radius: Float,
    centralAngle: Float,
    aspectRatio: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createCylinderLayer(
            swapchain, radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode, sceneObject))
