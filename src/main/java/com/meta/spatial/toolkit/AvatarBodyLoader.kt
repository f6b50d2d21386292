/*
 * Reads entity references from an XML element and sets an AvatarBody built from them on the entity
 * being inflated.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class AvatarBodyLoader : BaseLoader() {

  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Entity references are written with a one-character prefix before the numeric id.
    val headEntId: Long = parser.getAttributeValue(null, "head").substring(1).toLong()
    // Each of head, leftHand and rightHand must be present and hold digits after the prefix;
    // otherwise parsing throws.
    val leftHandEntId: Long = parser.getAttributeValue(null, "leftHand").substring(1).toLong()
    val rightHandEntId: Long = parser.getAttributeValue(null, "rightHand").substring(1).toLong()

    // root and isPlayerControlled keep their defaults, and entity_ must already be set.
    ctx.entity_!!.setComponent(
        AvatarBody(Entity(dm, headEntId), Entity(dm, leftHandEntId), Entity(dm, rightHandEntId)))
  }
}
