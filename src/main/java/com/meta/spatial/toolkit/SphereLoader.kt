/*
 * Parses the element's radius attribute and sets a matching Sphere component on the loader
 * context's entity.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class SphereLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // A missing radius falls back to "1f", which toFloat reads as 1.0.
    val radius = parser.getAttributeValue(null, "radius") ?: "1f"
    val entity = ctx.entity_!!
    entity.setComponent(Sphere(radius.toFloat()))
  }
}
