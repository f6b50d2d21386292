/*
 * Defines a component that links a body to four entities (head, left hand, right hand, root) and
 * holds one boolean flag. The companion holds parallel tables keyed by resource ids that describe
 * each attribute's key, type and name, and maps keys to slot indexes 0 to 4. Each instance
 * property delegates to an attribute object bound to one of those slots. For this to work, the
 * layout is sized in the init block before the delegated properties below it are initialized.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Every parameter has a default, a null entity or false, so AvatarBody() gives a body with no
 * linked entities that is not player controlled.
 */
class AvatarBody(
    head: Entity = Entity.nullEntity(),
    leftHand: Entity = Entity.nullEntity(),
    rightHand: Entity = Entity.nullEntity(),
    root: Entity = Entity.nullEntity(),
    isPlayerControlled: Boolean = false,
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  companion object : ComponentCompanion {
    override val id: Int = R.id.avatar_body_class

    /**
     * The entries add up to five, the same count that attributeCount returns and that initLayout
     * receives.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(1, 4, 0, 0)

    /**
     * Position in this array is the attribute's index; it must stay in the same order as
     * attributeTypes_, attributeNames_, keyToIndex and the slot numbers passed to the delegates.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.avatar_body_head,
            R.id.avatar_body_left_hand,
            R.id.avatar_body_right_hand,
            R.id.avatar_body_root,
            R.id.avatar_body_is_player_controlled,
        )

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /**
     * Left empty because no attribute here is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf<Int, Class<out Enum<*>>>()

    /**
     * Lets callers turn an attribute name into its key; keyStringToKeyIntMap returns null for a
     * name not listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf<String, Int>(
            "head" to R.id.avatar_body_head,
            "leftHand" to R.id.avatar_body_left_hand,
            "rightHand" to R.id.avatar_body_right_hand,
            "root" to R.id.avatar_body_root,
            "isPlayerControlled" to R.id.avatar_body_is_player_controlled,
        )

    /**
     * Pairs each key with its registered type and its name string.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.avatar_body_head to Pair(RegisteredAttributeType.ENTITY, "head"),
            R.id.avatar_body_left_hand to Pair(RegisteredAttributeType.ENTITY, "leftHand"),
            R.id.avatar_body_right_hand to Pair(RegisteredAttributeType.ENTITY, "rightHand"),
            R.id.avatar_body_root to Pair(RegisteredAttributeType.ENTITY, "root"),
            R.id.avatar_body_is_player_controlled to
                Pair(RegisteredAttributeType.BOOLEAN, "isPlayerControlled"),
        )

    override fun attributeCount(): Int {
      return 5
    }

    val attributeNames_: Array<String> =
        arrayOf(
            "head",
            "leftHand",
            "rightHand",
            "root",
            "isPlayerControlled",
        )

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Uses the same indexes as the delegates, so avatar_body_root gives 3, the slot that root
     * uses; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.avatar_body_head -> 0
        R.id.avatar_body_left_hand -> 1
        R.id.avatar_body_right_hand -> 2
        R.id.avatar_body_root -> 3
        R.id.avatar_body_is_player_controlled -> 4
        else -> -1
      }
    }

    /**
     * Builds an instance using only the constructor defaults.
     */
    override val createDefaultInstance: () -> AvatarBody = { AvatarBody() }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    /**
     * Exposes the attribute keys so callers can refer to a single attribute without using the
     * resource ids directly.
     */
    val headId: Int = R.id.avatar_body_head
    val leftHandId: Int = R.id.avatar_body_left_hand
    val rightHandId: Int = R.id.avatar_body_right_hand
    val rootId: Int = R.id.avatar_body_root
    val isPlayerControlledId: Int = R.id.avatar_body_is_player_controlled

    /**
     * One data object for each attribute, built from that attribute's key.
     */
    val headData: EntityAttributeData = EntityAttributeData(headId)
    val leftHandData: EntityAttributeData = EntityAttributeData(leftHandId)
    val rightHandData: EntityAttributeData = EntityAttributeData(rightHandId)
    val rootData: EntityAttributeData = EntityAttributeData(rootId)
    val isPlayerControlledData: BooleanAttributeData =
        BooleanAttributeData(isPlayerControlledId)
  }

  // The layout must exist before the attribute delegates register their slots.
  init {
    // Reserves five slots, one for each index from 0 to 4 used by the delegates.
    initLayout(5)
  }

  /**
   * Inside these initializers, the names refer to the constructor parameters, so each parameter
   * becomes the first value stored in its slot.
   */
  var head: Entity by EntityAttribute(headId, this, 0, head)
  var leftHand: Entity by EntityAttribute(leftHandId, this, 1, leftHand)
  var rightHand: Entity by EntityAttribute(rightHandId, this, 2, rightHand)
  var root: Entity by EntityAttribute(rootId, this, 3, root)
  var isPlayerControlled: Boolean by
      BooleanAttribute(isPlayerControlledId, this, 4, isPlayerControlled)

  /**
   * Returns the companion's id, so every AvatarBody reports the same type id.
   */
  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  /**
   * The bare class name refers to the companion object, so this returns the same object as
   * companion().
   */
  override fun companionUnsafe(): ComponentCompanion {
    return AvatarBody
  }
}
