/*
 * Gives each controller button, touch sensor, thumbstick direction and rest state its own bit, so
 * a full input state fits in one Int. Per-hand and whole-controller masks are built by OR-ing
 * those bits, and a state is tested by AND-ing it with a mask.
 */
package com.meta.spatial.runtime

public object ButtonBits {
  public val ButtonA: Int = 0x00000001
  public val ButtonB: Int = 0x00000002
  public val ButtonX: Int = 0x00000004
  public val ButtonY: Int = 0x00000008
  public val ButtonTriggerL: Int = 0x00000010
  public val ButtonTriggerR: Int = 0x00000020
  public val ButtonSqueezeL: Int = 0x00000040
  public val ButtonSqueezeR: Int = 0x00000080
  public val ButtonThumbLL: Int = 0x00000100
  public val ButtonThumbLR: Int = 0x00000200
  public val ButtonThumbRL: Int = 0x00000400
  public val ButtonThumbRR: Int = 0x00000800
  public val ButtonThumbLU: Int = 0x00001000
  public val ButtonThumbLD: Int = 0x00002000
  public val ButtonThumbRU: Int = 0x00004000
  public val ButtonThumbRD: Int = 0x00008000
  public val ButtonThumbLClick: Int = 0x00010000
  public val ButtonThumbRClick: Int = 0x00020000
  public val ButtonThumbLTouch: Int = 0x00040000
  public val ButtonThumbRTouch: Int = 0x00080000
  public val ButtonATouch: Int = 0x00100000
  public val ButtonBTouch: Int = 0x00200000
  public val ButtonXTouch: Int = 0x00400000
  public val ButtonYTouch: Int = 0x00800000
  public val ButtonTriggerLTouch: Int = 0x01000000
  public val ButtonTriggerRTouch: Int = 0x02000000
  public val ButtonThumbLRest: Int = 0x04000000
  public val ButtonThumbRRest: Int = 0x08000000
  /**
   * No constant uses bits 30 or 31, so every value and mask here stays positive.
   */
  public val ButtonMenu: Int = 0x10000000
  public val ButtonSystem: Int = 0x20000000

  public val LeftButtonClickMask: Int =
      ButtonX or ButtonY or ButtonTriggerL or ButtonThumbLClick or ButtonSqueezeL

  public val LeftButtonTouchMask: Int =
      ButtonThumbLTouch or ButtonXTouch or ButtonYTouch or ButtonTriggerLTouch

  public val LeftThumbMotionMask: Int =
      ButtonThumbLL or ButtonThumbLR or ButtonThumbLU or ButtonThumbLD or ButtonThumbLRest
  /**
   * Menu is counted as a left-hand input, so a state holding only ButtonMenu gives a nonzero
   * result when AND-ed with this mask.
   */
  public val LeftButtonMask: Int =
      LeftButtonClickMask or LeftButtonTouchMask or LeftThumbMotionMask or ButtonMenu

  public val RightButtonClickMask: Int =
      ButtonA or ButtonB or ButtonTriggerR or ButtonThumbRClick or ButtonSqueezeR

  public val RightButtonTouchMask: Int =
      ButtonThumbRTouch or ButtonATouch or ButtonBTouch or ButtonTriggerRTouch

  public val RightThumbMotionMask: Int =
      ButtonThumbRL or ButtonThumbRR or ButtonThumbRU or ButtonThumbRD or ButtonThumbRRest
  /**
   * System is grouped with the right hand, in the same way Menu is grouped with the left.
   */
  public val RightButtonMask: Int =
      RightButtonClickMask or RightButtonTouchMask or RightThumbMotionMask or ButtonSystem

  /**
   * Only click bits are included, so touch, thumb direction and rest bits never match; for
   * example, ButtonThumbLRest AND this mask is 0.
   */
  public val AllButtonClickMask: Int = LeftButtonClickMask or RightButtonClickMask
  public val AllButtonMask: Int = LeftButtonMask or RightButtonMask
}
