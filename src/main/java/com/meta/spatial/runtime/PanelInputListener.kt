/*
 * Turns controller rays that hit a panel into Android MotionEvents and dispatches them to that
 * panel's PanelDisplay. onInput maps each hit's texture coordinate to pixel coordinates and
 * arbitrates between controllers: one entity owns hover and, while a click button is held, one
 * entity holds the input lock; others are recorded but their events are not dispatched. stopInput
 * ends a controller's session with a synthesized UP (if it was pressed) and HOVER_EXIT, then drops
 * its hover and lock. Per-controller last position, press state and down time are kept in
 * lastMotionInfo_ so these closing events can be replayed at the last known point.
 */
package com.meta.spatial.runtime

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.isSpatialSimPlatform
import java.lang.reflect.Method
import kotlin.math.abs

/** InputListener used for interacting with Panel input using controllers */
class PanelInputListener(
    private val ctx: SpatialContext,
    private val clickButtons: Int,
    private val scene_: Scene,
) : InputListener {
  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.INPUT, "PanelInputListener")

    /** controls whether a HOVER_ENTER is synthesized when a new controller presses on the panel */
    @JvmStatic
    @Volatile
    var synthesizeHoverEnterOnPress = true
  }

  /**
   * The entity allowed to produce events; it is claimed only when empty or by pressing, and
   * cleared only by stopInput.
   */
  private var hoveringEntity_: Entity? = null
  /**
   * The controller that is pressing; while set, no other controller's press or motion is
   * dispatched.
   */
  private var lockedInputEntity_: Entity? = null

  /**
   * Filled at the end of every completed onInput call and removed in stopInput.
   */
  private val lastMotionInfo_ = HashMap<Entity, LastMotionInfo>()

  /**
   * Scales the ±1 thumbstick direction, so a full push becomes an axis value of 0.1 or -0.1.
   */
  private val SCROLL_MULTIPLIER = 0.1f

  private fun injectScrollEvent(
      panelDisplay: PanelDisplay,
      now: Long,
      x: Float,
      y: Float,
      hscroll: Float,
      vscroll: Float,
      id: Int,
  ) {
    // The controller id goes into the deviceId slot of obtain, while the pointer id stays 0, so
    // every controller appears as a single pointer on its own device.
    val pointerCoords = MotionEvent.PointerCoords()
    pointerCoords.x = x
    pointerCoords.y = y
    pointerCoords.setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll)
    pointerCoords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll)

    val pointerProperties = MotionEvent.PointerProperties()
    pointerProperties.id = 0

    val motionEvent =
        MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_SCROLL,
            1,
            arrayOf(pointerProperties),
            arrayOf(pointerCoords),
            0,
            0,
            1.0f,
            1.0f,
            id,
            0,
            InputDevice.SOURCE_CLASS_POINTER,
            0,
        )

    // The event is recycled straight after dispatch and must not be touched afterwards.
    panelDisplay.dispatchEvent(motionEvent, true)
    motionEvent.recycle()
  }

  private fun getPanelDisplay(sceneObject: SceneObject?): PanelDisplay? {
    // Precondition: sceneObject must be a PanelSceneObject; the cast is unchecked, so anything
    // else throws instead of yielding null.
    return (sceneObject as PanelSceneObject).display
  }

  /**
   * Sends HOVER_MOVE and HOVER_EXIT events at (-1, -1) for [controller], unless its last input was
   * a press.
   */
  private fun sendHoverExitForController(panelDisplay: PanelDisplay, controller: Entity) {
    // A controller with no recorded input, or whose last recorded input was a press, gets no hover
    // events here.
    val lastInfo = lastMotionInfo_[controller] ?: return
    if (lastInfo.pressed) return

    // Coordinates (-1, -1) lie outside any panel, so the move leaves the view before the exit
    // arrives.
    val now = SystemClock.uptimeMillis()
    val hoverMoveEvent =
        obtainMotionEvent(lastInfo.downTime, now, MotionEvent.ACTION_HOVER_MOVE, -1f, -1f, controller.id.toInt())
    hoverMoveEvent.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(hoverMoveEvent, true)
    hoverMoveEvent.recycle()

    val hoverExitEvent =
        obtainMotionEvent(lastInfo.downTime, now, MotionEvent.ACTION_HOVER_EXIT, -1f, -1f, controller.id.toInt())
    hoverExitEvent.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(hoverExitEvent, true)
    hoverExitEvent.recycle()

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Sent HOVER_EXIT for evicted controller",
          mapOf("entityId" to controller.id),
      )
    }
  }

  /**
   * Both branches pass sourceOfInput as the deviceId; the simulator branch adds pointer properties
   * and flags, while the other uses the single-pointer obtain overload.
   */
  fun obtainMotionEvent(
      downTime: Long,
      eventTime: Long,
      action: Int,
      locX: Float,
      locY: Float,
      sourceOfInput: Int,
  ): MotionEvent {
    if (isSpatialSimPlatform()) {
      val pointerProperties = MotionEvent.PointerProperties()
      pointerProperties.id = 0

      val pointerCoords = MotionEvent.PointerCoords()
      pointerCoords.x = locX
      pointerCoords.y = locY
      pointerCoords.pressure = 1.0f
      pointerCoords.size = 1.0f

      // Read the simulator's focus key state through the hidden SystemProperties API.
      var isFocusKeyPressed = false
      // Any reflection failure leaves isFocusKeyPressed false, so the 0x40 flag is set.
      try {
        val systemProperties = Class.forName("android.os.SystemProperties")
        val getMethod: Method =
            systemProperties.getMethod("get", String::class.java, String::class.java)
        isFocusKeyPressed =
            getMethod.invoke(null, "debug.meta.spatialsim.focus_key_pressed", "0") == "1"
      } catch (e: Exception) {}
      // 0x40 is MotionEvent.FLAG_NO_FOCUS_CHANGE (hidden); set unless the focus key is held.
      val flags = if (isFocusKeyPressed) 0 else 0x40
      return MotionEvent.obtain(
          downTime,
          eventTime,
          action,
          1,
          arrayOf(pointerProperties),
          arrayOf(pointerCoords),
          0,
          0,
          1.0f,
          1.0f,
          sourceOfInput,
          0,
          InputDevice.SOURCE_CLASS_POINTER,
          flags)
    }
    return MotionEvent.obtain(
        downTime,
        eventTime,
        action,
        locX,
        locY,
        1.0f,
        1.0f,
        0,
        1.0f,
        1.0f,
        sourceOfInput,
        0,
    )
  }

  override fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // Only buttons in clickButtons count as clicks; scroll detection below reads the raw
    // buttonState instead.
    val changed = changedIn and clickButtons
    val clicked = buttonState and clickButtons
    val anyButtonChanged = changed != 0
    val anyButtonDown = clicked != 0
    val panelDisplay = getPanelDisplay(receiver) ?: return false

    // Example: a texture coordinate of (0.25, 0.5) on a 1000×800 panel gives (250, 400).
    val locX = hitInfo.textureCoordinate.x * panelDisplay.widthInPx
    val locY = hitInfo.textureCoordinate.y * panelDisplay.heightInPx

    val now = SystemClock.uptimeMillis()

    var hscroll = 0.0f
    var vscroll = 0.0f
    // Later checks override earlier ones: if up and down bits are both set vscroll ends at -1, and
    // if left and right are both set hscroll ends at 1.
    if ((buttonState and (ButtonBits.ButtonThumbLU or ButtonBits.ButtonThumbRU)) != 0) vscroll = 1.0f
    if ((buttonState and (ButtonBits.ButtonThumbLD or ButtonBits.ButtonThumbRD)) != 0) vscroll = -1.0f
    if ((buttonState and (ButtonBits.ButtonThumbLL or ButtonBits.ButtonThumbRL)) != 0) hscroll = -1.0f
    if ((buttonState and (ButtonBits.ButtonThumbLR or ButtonBits.ButtonThumbRR)) != 0) hscroll = 1.0f

    // A press takes hover from the current owner, unless another controller holds the lock; the
    // old owner first gets a hover exit at (-1, -1).
    if (anyButtonDown && (lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput)) {
      val prevHovered = hoveringEntity_
      val isNewHoverOwner = hoveringEntity_ != sourceOfInput
      if (prevHovered != null && prevHovered != sourceOfInput) {
        sendHoverExitForController(panelDisplay, prevHovered)
      }
      hoveringEntity_ = sourceOfInput

      // Example: controller B is hovering and controller A presses, so B receives HOVER_MOVE and
      // HOVER_EXIT, A becomes owner and receives HOVER_ENTER, and A's ACTION_DOWN follows below.
      if (isNewHoverOwner && synthesizeHoverEnterOnPress) {
        val hoverEnter =
            obtainMotionEvent(downTime, now, MotionEvent.ACTION_HOVER_ENTER, locX, locY, sourceOfInput.id.toInt())
        hoverEnter.source = InputDevice.SOURCE_CLASS_POINTER
        panelDisplay.dispatchEvent(hoverEnter, true)
        hoverEnter.recycle()

        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Sent HOVER_ENTER for new hover owner",
              mapOf("entityId" to sourceOfInput.id),
          )
        }
      }
    } else if (hoveringEntity_ == null) {
      hoveringEntity_ = sourceOfInput
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG,
            logger.category,
            logger.scopeName,
            "Claiming hover",
            mapOf("entityId" to sourceOfInput.id),
        )
      }
    }

    val hasHoveringRights = hoveringEntity_ == sourceOfInput

    // Controllers without hover rights, or blocked by another's lock, dispatch nothing but still
    // have their position recorded below.
    if ((lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput) && hasHoveringRights) {
      if (abs(hscroll) > 0.0f || abs(vscroll) > 0.0f) {
        injectScrollEvent(
            panelDisplay,
            now,
            locX,
            locY,
            SCROLL_MULTIPLIER * hscroll,
            SCROLL_MULTIPLIER * vscroll,
            sourceOfInput.id.toInt(),
        )
      }

      if (anyButtonDown) {
        // The lock is taken on the first held-button frame and released on the first frame with no
        // click button down; the release happens before the UP event is built.
        if (lockedInputEntity_ == null) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG,
                logger.category,
                logger.scopeName,
                "Locking controller",
                mapOf("entityId" to sourceOfInput.id),
            )
          }
          lockedInputEntity_ = sourceOfInput
        }
      } else if (lockedInputEntity_ != null) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Unlocking controller",
              mapOf("entityId" to sourceOfInput.id),
          )
        }
        lockedInputEntity_ = null
      }

      val motionEvent: MotionEvent
      // A change with no button down is a release: it plays the press sound at the hit point and
      // applies haptics to the left hand if a changed bit is in leftButtonMask, otherwise to the
      // right.
      if (anyButtonChanged) {
        if (!anyButtonDown) {
          scene_.playSound(
              SceneAudioAsset.loadLocalFile("data/common/audio/ui_press_direct.ogg"),
              hitInfo.point,
          )
          val isLeftHand = (ButtonBits.LeftButtonMask and changed) != 0
          val spatialInterface =
              ctx.getSystemService(SpatialInterface::class.java) as SpatialInterface
          spatialInterface.applyHapticFeedback(
              if (isLeftHand) Hand.LEFT else Hand.RIGHT,
              0.3f,
              30000000L,
              128.0f,
          )
        }
        val action =
            if (anyButtonDown) {
              MotionEvent.ACTION_DOWN
            } else {
              MotionEvent.ACTION_UP
            }
        motionEvent =
            obtainMotionEvent(downTime, now, action, locX, locY, sourceOfInput.id.toInt())
      } else {
        // With no button change this is either a drag (button held) or plain hover movement.
        val action = if (anyButtonDown) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_HOVER_MOVE
        motionEvent =
            obtainMotionEvent(downTime, now, action, locX, locY, sourceOfInput.id.toInt())
      }

      motionEvent.source = InputDevice.SOURCE_CLASS_POINTER
      // The flag passed is true only for hover movement, and false for DOWN, UP and drag MOVE.
      panelDisplay.dispatchEvent(motionEvent, !anyButtonDown && !anyButtonChanged)
      motionEvent.recycle()
    }

    // Recorded for every controller that reaches this point, including ones whose events were
    // suppressed.
    lastMotionInfo_[sourceOfInput] = LastMotionInfo(locX, locY, anyButtonDown, downTime)
    return true
  }

  override fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {
    // An entity with no recorded input returns here, so its hover and lock are not released by
    // this call.
    val lastInput = lastMotionInfo_[sourceOfInput] ?: return
    val hasHoveringRights = hoveringEntity_ == sourceOfInput
    val hasLockingRights = lockedInputEntity_ == sourceOfInput
    // Closing events are sent only by the controller that owns hover and is not blocked by
    // another's lock.
    if ((lockedInputEntity_ == null || hasLockingRights) && hasHoveringRights) {
      val now = SystemClock.uptimeMillis()
      // An UP is sent first so a drag in progress ends at the last known point before the hover
      // exit.
      if (lastInput.pressed) {
        val upEvent =
            obtainMotionEvent(
                lastInput.downTime,
                now,
                MotionEvent.ACTION_UP,
                lastInput.lastX,
                lastInput.lastY,
                sourceOfInput.id.toInt(),
            )
        upEvent.source = InputDevice.SOURCE_CLASS_POINTER
        getPanelDisplay(receiver)?.dispatchEvent(upEvent, false)
        upEvent.recycle()
      }

      // End the hover for this controller whether or not it was pressed.
      val hoverExitEvent =
          obtainMotionEvent(
              lastInput.downTime,
              now,
              MotionEvent.ACTION_HOVER_EXIT,
              lastInput.lastX,
              lastInput.lastY,
              sourceOfInput.id.toInt(),
          )
      hoverExitEvent.source = InputDevice.SOURCE_CLASS_POINTER
      getPanelDisplay(receiver)?.dispatchEvent(hoverExitEvent, true)
      hoverExitEvent.recycle()
    }

    // Cleanup runs whether or not events were dispatched, so a stopped controller frees its lock
    // and hover for others.
    lastMotionInfo_.remove(sourceOfInput)
    if (lockedInputEntity_ == sourceOfInput) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG,
            logger.category,
            logger.scopeName,
            "Releasing controller",
            mapOf("entityId" to sourceOfInput.id),
        )
      }
      lockedInputEntity_ = null
    }
    if (hoveringEntity_ == sourceOfInput) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG,
            logger.category,
            logger.scopeName,
            "Releasing hover",
            mapOf("entityId" to sourceOfInput.id),
        )
      }
      hoveringEntity_ = null
    }
  }
}
