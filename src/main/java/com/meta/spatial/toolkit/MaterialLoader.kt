/*
 * Reads material attributes from an XML element and sets a new Material component on the loader's
 * current entity. Defaults apply when an attribute is absent: baseColor "0,0,0,1", alphaMode
 * OPAQUE, an empty shader, unlit false and texture id 0. Roughness and metallic keep Material's
 * own values unless given.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class MaterialLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    val unlitStr = parser.getAttributeValue(null, "unlit")
    val unlit = unlitStr?.toBoolean() ?: false
    val textureIdStr = parser.getAttributeValue(null, "baseTextureAndroidResourceId")
    var colorStr = parser.getAttributeValue(null, "baseColor")
    if (colorStr == null) {
      colorStr = "0,0,0,1"
    }
    var alphaModeStr = parser.getAttributeValue(null, "alphaMode")
    if (alphaModeStr == null) {
      alphaModeStr = "OPAQUE"
    }
    // Four comma-separated numbers are expected, and limit 4 keeps any further commas inside the
    // fourth element, where toFloat then fails.
    val rgba = colorStr.split(",".toRegex(), limit = 4).toTypedArray()
    val roughnessStr = parser.getAttributeValue(null, "roughness")
    val roughness = roughnessStr?.toFloat()
    val metallicStr = parser.getAttributeValue(null, "metallic")
    val metallic = metallicStr?.toFloat()
    // The first character is dropped before toInt, so the rest must be decimal digits or a
    // NumberFormatException follows.
    val textureId = textureIdStr?.substring(1)?.toInt()
    var shader = parser.getAttributeValue(null, "shader")
    if (shader == null) {
      shader = ""
    }
    // The loader context must already hold an entity, otherwise !! throws.
    val entity = ctx.entity_!!
    val newMaterial =
        Material().apply {
          // The attribute must exactly match an AlphaMode constant name, or valueOf throws. The
          // component stores the ordinal, not the enum itself.
          alphaMode = AlphaMode.valueOf(alphaModeStr).ordinal
          baseTextureAndroidResourceId = textureId ?: 0
          this.unlit = unlit
          this.shader = shader
          baseColor = Color4(rgba[0].toFloat(), rgba[1].toFloat(), rgba[2].toFloat(), rgba[3].toFloat())
          if (roughness != null) {
            this.roughness = roughness
          }
          if (metallic != null) {
            this.metallic = metallic
          }
        }
    entity.setComponent(newMaterial)
  }
}
