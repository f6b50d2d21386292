/*
 * Reads the src attribute of an inflated XML element and attaches a Panel component built from it
 * to the current entity, falling back to the entity's id when src is absent.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
public class PanelLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val srcValue: String? = parser.getAttributeValue(null, "src")
    val res =
        if (srcValue == null) {
          ctx.entity_!!.id.toInt()
        } else {
          // The first character is dropped before parsing, and a non-numeric remainder throws
          // NumberFormatException.
          srcValue.substring(1).toInt()
        }
    ctx.entity_!!.setComponent(Panel(res))
  }
}
