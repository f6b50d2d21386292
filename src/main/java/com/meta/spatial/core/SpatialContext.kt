/*
 * The context panels are built with: the activity or service it wraps, which also hands out the
 * SpatialInterface as a system service (getSystemService(SpatialInterface::class.java)).
 */
package com.meta.spatial.core

import android.content.Context
import android.content.ContextWrapper

class SpatialContext(base: Context, private val spatialInterface: SpatialInterface) :
    ContextWrapper(base) {
  override fun getSystemServiceName(serviceClass: Class<*>): String? =
      if (serviceClass == SpatialInterface::class.java) SPATIAL_SERVICE
      else super.getSystemServiceName(serviceClass)

  override fun getSystemService(name: String): Any? =
      if (name == SPATIAL_SERVICE) spatialInterface else super.getSystemService(name)

  private companion object {
    const val SPATIAL_SERVICE = "com.meta.spatial.SpatialInterface"
  }
}
