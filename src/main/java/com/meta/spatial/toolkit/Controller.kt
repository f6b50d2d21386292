/*
 * Defines an entity component that holds per-controller input state: two button bit fields, a
 * direct-touch bit field, an activity flag, a device type enum and two enable flags. Each property
 * is delegated to an attribute object keyed by a resource id and a slot index, so reads and writes
 * go through the component's attribute storage. The companion object describes the same seven
 * attributes to the component system by id, name, index and primitive type. Those tables must stay
 * aligned with the slot indices the delegates use.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Controller @JvmOverloads constructor(
  buttonState: Int = 0,
  changedButtons: Int = 0,
  isActive: Boolean = false,
  type: ControllerType = ControllerType.CONTROLLER,
  directTouchEnabled: Boolean = false,
  directTouchButtonState: Int = 0,
  laserEnabled: Boolean = true,
) : ComponentBase() {
  /**
   * Takes the global CB_EnableCaching value, so every Controller follows that one shared switch.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Reserves the seven slots that the delegates below address with indices 0 to 6. The init block
   * comes before the property declarations, so the layout is in place before the delegate objects
   * are created.
   */
  init {
    initLayout(7)
  }

  /** Bit field that contains the current state of the buttons */
  var buttonState:Int by IntAttribute(buttonStateId, this, 0, buttonState)

  /**
   * This bit field indicates which buttons were newly pressed or released
   * this frame. When a button is pressed, its bit in this field is set
   * to 1, and also the bit in buttonState is set. When a button is released, its bit
   * in this field is set to 1 and its bit in buttonState is cleared to 0.
   */
  var changedButtons:Int by IntAttribute(changedButtonsId, this, 1, changedButtons)

  /**
   * Indicates if the controller is active based on user interactions.
   */
  var isActive:Boolean by BooleanAttribute(isActiveId, this, 2, isActive)

  /**
   * The type of the device associated with the controller.
   */
  var type:ControllerType by EnumAttribute(typeId, this, 3, ControllerType::class.java, type)

  /**
   * Whether direct touch is enabled for the controller.
   */
  var directTouchEnabled:Boolean by BooleanAttribute(directTouchEnabledId, this, 4, directTouchEnabled)

  /**
   * Bit field that contains the current state of direct touch
   */
  var directTouchButtonState:Int by IntAttribute(directTouchButtonStateId, this, 5, directTouchButtonState)

  /**
   * Whether the laser is enabled for the controller.
   */
  var laserEnabled:Boolean by BooleanAttribute(laserEnabledId, this, 6, laserEnabled)
  /** Return true if any of the mask bits are set in buttonState. */
  fun isDown(buttonBits: Int): Boolean {
    // Example: buttonState 0b0101 and mask 0b0110 share bit 0b0100, so the result is true. A mask
    // of 0 is always false.
    return (buttonState and buttonBits) != 0
  }

  /** Return true if any of the mask bits are set in both buttonState and changedButtons. */
  fun isPressed(buttonBits: Int): Boolean {
    // Example: buttonState 0b0101, changedButtons 0b0100 and mask 0b0110 leave 0b0100, so the
    // result is true. A button held since an earlier frame has its changed bit at 0, so it gives
    // false.
    return (buttonState and changedButtons and buttonBits) != 0
  }

  /** Return true if any of the mask bits are cleared in buttonState and set in changedButtons. */
  fun isReleased(buttonBits: Int): Boolean {
    // inv() flips buttonState, so only buttons now up survive the AND. Example: buttonState
    // 0b0001, changedButtons 0b0100 and mask 0b0100 give 0b0100, so the result is true.
    return ((buttonState.inv()) and changedButtons and buttonBits) != 0
  }


  /**
   * Returns the companion's id, so every Controller instance reports the same type id.
   */
  override fun typeID(): Int {
    return id
  }


  /**
   * companion and companionUnsafe both return the same shared companion object.
   */
  override fun companion(): ComponentCompanion {
    return Controller.Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Controller.Companion
  }

  /**
   * Registers the component type. id identifies the type, and the tables below map each attribute
   * between resource id, name, slot index and primitive type.
   */
  companion object: ComponentCompanion {
    override val id: Int = R.id.controller_class


    val buttonStateId =  R.id.controller_button_state
    val changedButtonsId =  R.id.controller_changed_buttons
    val isActiveId =  R.id.controller_is_active
    val typeId =  R.id.controller_type
    val directTouchEnabledId =  R.id.controller_direct_touch_enabled
    val directTouchButtonStateId =  R.id.controller_direct_touch_button_state
    val laserEnabledId =  R.id.controller_laser_enabled

    /**
     * Per-attribute data handles built from the same ids as the delegates. Only these ids link
     * them to the properties.
     */
    val buttonStateData: IntAttributeData = IntAttributeData(buttonStateId)
    val changedButtonsData: IntAttributeData = IntAttributeData(changedButtonsId)
    val isActiveData: BooleanAttributeData = BooleanAttributeData(isActiveId)
    val typeData: EnumAttributeData = EnumAttributeData(typeId)
    val directTouchEnabledData: BooleanAttributeData = BooleanAttributeData(directTouchEnabledId)
    val directTouchButtonStateData: IntAttributeData = IntAttributeData(directTouchButtonStateId)
    val laserEnabledData: BooleanAttributeData = BooleanAttributeData(laserEnabledId)
    /**
     * Must equal the argument to initLayout and the length of each per-attribute table below.
     */
    override fun attributeCount(): Int  = 7

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The inverse of the slot indices passed to the delegates. Any key that is not one of
     * Controller's seven ids returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      when(key) {
        buttonStateId -> return 0
        changedButtonsId -> return 1
        isActiveId -> return 2
        typeId -> return 3
        directTouchEnabledId -> return 4
        directTouchButtonStateId -> return 5
        laserEnabledId -> return 6
        else -> return -1
      }
    }

    /**
     * Builds an instance with all constructor defaults: no buttons down or changed, inactive,
     * CONTROLLER type, direct touch off and laser on.
     */
    override val createDefaultInstance: () -> Controller  = { Controller() }

    override fun attributeTypeCounts():IntArray {
      return Controller.attributeTypeCounts_
    }

    override fun attributeKeys():IntArray {
      return Controller.attributeKeys_
    }

    override fun attributeTypes():IntArray {
      return Controller.attributeTypes_
    }

    override fun attributeMetaData():Map<Int,Pair<RegisteredAttributeType,String>> {
      return Controller.attrMetaData_
    }

    override fun enumClassesMap():Map<Int, Class<out Enum<*>>> = Controller.enumClassesMap_


    override fun keyStringToKeyIntMap(keyString: String): Int? = Controller.keyStringToKeyIntMap_[keyString]

    /**
     * Names are ordered by slot index, so position i names the attribute stored at index i.
     */
    val attributeNames_: Array<String> = arrayOf(
      "buttonState",
      "changedButtons",
      "isActive",
      "type",
      "directTouchEnabled",
      "directTouchButtonState",
      "laserEnabled",
    )


    /**
     * Counts per primitive storage kind. All seven attributes fall in the first count, and the
     * other three counts are zero.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(
      7,
      0,
      0,
      0
    )

    val attributeKeys_: IntArray = intArrayOf(
      R.id.controller_button_state,
      R.id.controller_changed_buttons,
      R.id.controller_is_active,
      R.id.controller_type,
      R.id.controller_direct_touch_enabled,
      R.id.controller_direct_touch_button_state,
      R.id.controller_laser_enabled
    )

    /**
     * Every attribute, including the booleans and the enum, is recorded as the INT primitive here.
     * The finer BOOLEAN kind appears only in attrMetaData_.
     */
    val attributeTypes_: IntArray = intArrayOf(
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal,
      AttributePrimitive.INT.ordinal
    )

    /**
     * type is recorded as INT, and its enum class is resolved through enumClassesMap_.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
      R.id.controller_button_state to Pair(RegisteredAttributeType.INT, "buttonState"),
      R.id.controller_changed_buttons to Pair(RegisteredAttributeType.INT, "changedButtons"),
      R.id.controller_is_active to Pair(RegisteredAttributeType.BOOLEAN, "isActive"),
      R.id.controller_type to Pair(RegisteredAttributeType.INT, "type"),
      R.id.controller_direct_touch_enabled to Pair(RegisteredAttributeType.BOOLEAN, "directTouchEnabled"),
      R.id.controller_direct_touch_button_state to Pair(RegisteredAttributeType.INT, "directTouchButtonState"),
      R.id.controller_laser_enabled to Pair(RegisteredAttributeType.BOOLEAN, "laserEnabled")
    )

    /**
     * Only type is enum-backed, so this map has a single entry keyed by its id.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(R.id.controller_type to ControllerType::class.java)

    /**
     * The reverse of attributeNames_. keyStringToKeyIntMap returns null for a name that is not
     * listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
      "buttonState" to R.id.controller_button_state,
      "changedButtons" to R.id.controller_changed_buttons,
      "isActive" to R.id.controller_is_active,
      "type" to R.id.controller_type,
      "directTouchEnabled" to R.id.controller_direct_touch_enabled,
      "directTouchButtonState" to R.id.controller_direct_touch_button_state,
      "laserEnabled" to R.id.controller_laser_enabled
    )
  }
}
