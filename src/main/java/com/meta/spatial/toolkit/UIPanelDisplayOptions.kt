/*
 * Marks the display options a UI panel may take: how its size in meters maps to layout dp.
 */
package com.meta.spatial.toolkit

interface UIPanelDisplayOptions : PanelConfigOptionsModifier
