/*
 * Marks the shape options a media panel may take (quad, cylinder, equirect).
 */
package com.meta.spatial.toolkit

interface MediaPanelShapeOptions : PanelConfigOptionsModifier
