/*
 * Reads translation, rotation and quaternion attributes from a scene XML element and sets a
 * Transform component on the entity being inflated. Missing attributes fall back to zero defaults,
 * and each string is split on commas and parsed to floats. When the quaternion attribute is
 * present, it replaces the rotation path.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Deprecated */
@Deprecated("Use Meta Spatial Editor to add components.")
class TransformLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var translation = parser.getAttributeValue(null, "translation")
    if (translation == null) {
      translation = "0,0,0"
    }

    var rotation = parser.getAttributeValue(null, "rotation")
    if (rotation == null) {
      rotation = "0,0,0"
    }

    var quaternion = parser.getAttributeValue(null, "quaternion")
    if (quaternion == null) {
      quaternion = "0,0,0,1"
    }

    // Checks the raw attributes rather than the defaulted strings, so the error fires only when
    // the XML sets both.
    if (
        parser.getAttributeValue(null, "rotation") != null &&
            parser.getAttributeValue(null, "quaternion") != null
    ) {
      throw Exception(
          "Both rotation and quaternion are non-null for a Transform in your scene XML. Only one should be set."
      )
    }

    // Limit 3 keeps extra commas in the last part, so "1,2,3,4" makes t[2] "3,4" and toFloat
    // throws; fewer than three parts throws on indexing.
    val t = translation.split(",".toRegex(), 3).toTypedArray()
    // Tests the raw attribute again, because the local quaternion is never null after the default
    // above.
    if (parser.getAttributeValue(null, "quaternion") != null) {
      val q = quaternion.split(",".toRegex(), 4).toTypedArray()

      // Requires the context to have a current entity, since entity_!! throws otherwise.
      ctx
          .entity_!!
          .setComponent(
              Transform(
                  Pose(
                      Vector3(
                          t[0].toFloat(),
                          t[1].toFloat(),
                          t[2].toFloat(),
                      ),
                      Quaternion(
                          q[0].toFloat(),
                          q[1].toFloat(),
                          q[2].toFloat(),
                          q[3].toFloat(),
                      ),
                  ),
              )
          )
    } else {
      // Without a quaternion attribute, the three rotation values, 0,0,0 by default, go to
      // Quaternion's three-float constructor.
      val r = rotation.split(",".toRegex(), 3).toTypedArray()

      ctx
          .entity_!!
          .setComponent(
              Transform(
                  Pose(
                      Vector3(
                          t[0].toFloat(),
                          t[1].toFloat(),
                          t[2].toFloat(),
                      ),
                      Quaternion(
                          r[0].toFloat(),
                          r[1].toFloat(),
                          r[2].toFloat(),
                      ),
                  ),
              ),
          )
    }
  }
}
