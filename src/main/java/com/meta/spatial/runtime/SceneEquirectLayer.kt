/*
 * A spherical (equirectangular) compositor layer, given by radius and angles in radians, attached
 * to a scene object.
 */
package com.meta.spatial.runtime

class SceneEquirectLayer(
    scene: Scene,
    swapchain: SceneSwapchain,
    radius: Float,
    centralHorizontalAngle: Float,
    upperVerticalAngle: Float,
    lowerVerticalAngle: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createEquirectLayer(
            swapchain,
            radius,
            centralHorizontalAngle,
            upperVerticalAngle,
            lowerVerticalAngle,
            pivotX,
            pivotY,
            stereoMode,
            sceneObject))
