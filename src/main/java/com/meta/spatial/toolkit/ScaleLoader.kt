/*
 * Turns one XML element into a Scale component on the entity that the loader context is inflating.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * ScaleLoader creates a Scale component from the `value` attribute, which holds either a single
 * uniform scale or three comma-separated components. Without the attribute the scale is 1.
 */
// This component is deprecated in favor of Meta Spatial Editor.
@Deprecated("Use Meta Spatial Editor to add components.")
class ScaleLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var platformScale = parser.getAttributeValue(null, "value") ?: "1"
    // The limit of 3 keeps any extra commas inside the third piece. For example, "2" gives one
    // piece and a uniform Vector3(2f), while "1,2,3" gives the three components 1, 2 and 3.
    val scaleArray = platformScale.split(Regex(","), 3).toTypedArray()
    val avatarScaleComponent =
        Scale(
            scale =
                if (scaleArray.size == 1) Vector3(scaleArray[0].toFloat())
                else
                    Vector3(
                        scaleArray[0].toFloat(), scaleArray[1].toFloat(), scaleArray[2].toFloat()))
    // Needs the context to hold an entity, because the !! throws when entity_ is null.
    ctx.entity_!!.setComponent(avatarScaleComponent)
  }
}
