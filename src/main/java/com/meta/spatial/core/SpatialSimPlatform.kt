/*
 * Tells whether the app runs in the Spatial Simulator rather than on a headset.
 */
package com.meta.spatial.core

import android.os.Build

fun isSpatialSimPlatform(): Boolean = Build.PRODUCT.contains("spatialsim", ignoreCase = true)
