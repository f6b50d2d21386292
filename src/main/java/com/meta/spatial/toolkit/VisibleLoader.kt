/*
 * Turns an isVisible XML attribute into a Visible component on the entity being loaded.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class VisibleLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // A missing attribute counts as "true", and only the exact text "false" hides the entity, so
    // "False" or "0" stays visible.
    val isVisible = parser.getAttributeValue(null, "isVisible") ?: "true"
    ctx.entity_!!.setComponent(Visible(isVisible != "false"))
  }
}
