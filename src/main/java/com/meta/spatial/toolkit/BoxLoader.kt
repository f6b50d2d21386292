/*
 * Reads the "min" and "max" attributes of an XML element as comma-separated triples and sets a Box
 * built from them on the context's current entity. A missing attribute defaults to the origin.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class BoxLoader : BaseLoader() {
    override fun parseAttributes(
        ctx: LoaderContext,
        dm: DataModel,
        parser: XmlResourceParser,
    ) {
        // With a limit of 3, "1,2,3,4" leaves "3,4" as the third piece, so toFloat throws. Fewer
        // than three pieces throws on indexing.
        val min = (parser.getAttributeValue(null, "min") ?: "0,0,0").split(Regex(","), 3)
        val max = (parser.getAttributeValue(null, "max") ?: "0,0,0").split(Regex(","), 3)

        ctx.entity_!!.setComponent(
            Box(
                Vector3(min[0].toFloat(), min[1].toFloat(), min[2].toFloat()),
                Vector3(max[0].toFloat(), max[1].toFloat(), max[2].toFloat()),
            )
        )
    }
}
