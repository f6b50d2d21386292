/*
 * Asks for a spherical (equirectangular) compositor layer of the given radius and angles, in
 * radians.
 */
package com.meta.spatial.runtime

class EquirectLayerConfig(
    var radius: Float,
    var centralHorizontalAngle: Float,
    var upperVerticalAngle: Float,
    var lowerVerticalAngle: Float,
) : LayerConfig()
