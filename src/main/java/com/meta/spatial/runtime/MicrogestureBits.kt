package com.meta.spatial.runtime

/**
 * Microgesture directions from tapping your thumb on the edges of your index finger
 * Forward is pushing your thumb towards your finger tip
 * Left/Right are geometric left and right along the plane between the thumb and index fingers
 * Back is sliding your thumb away from your finger tip
 * Tap Thumb is pushing your thumb into and removing your thumb from the top of your index finger
 */
object MicrogestureBits {
  /**
   * Microgesture swipe left with the left hand
   */
  val LeftMicrogestureSwipeLeft: Int = (1 shl 0)
  /**
   * Microgesture swipe right with the left hand
   */
  val LeftMicrogestureSwipeRight: Int = (1 shl 1)
  /**
   * Microgesture swipe forward with the left hand
   */
  val LeftMicrogestureSwipeForward: Int = (1 shl 2)
  /**
   * Microgesture swipe back with the left hand
   */
  val LeftMicrogestureSwipeBack: Int = (1 shl 3)
  /**
   * Microgesture thumb tap with the left hand
   */
  val LeftMicrogestureTapThumb: Int = (1 shl 4)
  /**
   * Microgesture swipe left with the right hand
   */
  val RightMicrogestureSwipeLeft: Int = (1 shl 5)
  /**
   * Microgesture swipe right with the right hand
   */
  val RightMicrogestureSwipeRight: Int = (1 shl 6)
  /**
   * Microgesture swipe forward with the right hand
   */
  val RightMicrogestureSwipeForward: Int = (1 shl 7)
  /**
   * Microgesture swipe back with the right hand
   */
  val RightMicrogestureSwipeBack: Int = (1 shl 8)
  /**
   * Microgesture thumb tap with the right hand
   */
  val RightMicrogestureTapThumb: Int = (1 shl 9)
  /**
   * All of the microgestures bits that apply to the left hand
   */
  val LeftMicrogestures: Int = (LeftMicrogestureSwipeLeft
          or LeftMicrogestureSwipeRight
          or LeftMicrogestureSwipeForward
          or LeftMicrogestureSwipeBack
          or LeftMicrogestureTapThumb)
  /**
   * All of the microgestures bits that apply to the right hand
   */
  val RightMicrogestures: Int = (RightMicrogestureSwipeLeft
          or RightMicrogestureSwipeRight
          or RightMicrogestureSwipeForward
          or RightMicrogestureSwipeBack
          or RightMicrogestureTapThumb)
  /**
   * All of the microgestures bits
   */
  val AllMicrogesturesMask: Int = (LeftMicrogestures or RightMicrogestures)
}
