/*
 * Bundles the VR systems: a locomotion system always, plus either the Interaction SDK systems or a
 * simple InputSystem, chosen once by inputSystemType. isdkSystems exists only in Interaction SDK
 * mode, so in simple-controller mode the regular system and component lists come back empty. In
 * both modes the input side is handed the same LocomotionSystem that is registered with it, so
 * they share one controller-use state. Native libraries are loaded before the runtime is created,
 * again depending on the input mode.
 */
package com.meta.spatial.vr

import android.content.Context
import android.os.Bundle

import com.meta.spatial.core.AbstractSpatialFeature
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.ExternalControllerInputHandler
import com.meta.spatial.isdk.IsdkSystems

/**
 * A Feature for VR-related functionality, in particular how input is consumed.
 *
 * @param ctx The Android Context
 * @param locomotionSystemControlsChoice The choice for how to control locomotion.
 * @param shouldConsumeLeftRightInput Determines whether Left/Right input should be consumed by the
 *   locomotion system.
 * @param inputSystemType Sets the system to be used for controller input. Defaults to Interaction SDK
 * input; [InputSystem] is used when the simple controller type is selected.
 */
public class VRFeature(
    public val ctx: Context,
    public val locomotionSystemControlsChoice: LocomotionControls = LocomotionControls.Right,
    public val shouldConsumeLeftRightInput: Boolean = true,
    public val inputSystemType: VrInputSystemType = VrInputSystemType.INTERACTION_SDK,
) : AbstractSpatialFeature() {

  /**
   * Non-null exactly when inputSystemType is INTERACTION_SDK, which is why the !! below holds.
   */
  private val isdkSystems: IsdkSystems? =
      when (inputSystemType) {
        VrInputSystemType.INTERACTION_SDK -> {
          IsdkSystems(ctx)
        }
        VrInputSystemType.SIMPLE_CONTROLLER -> null
      }

  override fun earlySystemsToRegister(): List<SystemBase> {
    // A new instance is built per call and passed to the chosen input system, so both act on the
    // same object.
    val locomotionSystem = LocomotionSystem(locomotionSystemControlsChoice, shouldConsumeLeftRightInput)
    val listOfSystems = mutableListOf<SystemBase>(locomotionSystem)
    when (inputSystemType) {
      VrInputSystemType.INTERACTION_SDK -> {
        listOfSystems.addAll(
            isdkSystems!!.earlySystemsToRegister(
                object : ExternalControllerInputHandler {
                  override fun areControllersInUse(): Boolean {
                    return locomotionSystem.areControllersInUse()
                  }

                  override fun setControllerInputResult(entity: Entity, result: Boolean) {
                    return locomotionSystem.setControllerInputResult(entity, result)
                  }
                }
            )
        )
      }
      VrInputSystemType.SIMPLE_CONTROLLER -> {
        listOfSystems.add(InputSystem(locomotionSystem, ctx))
      }
    }

    return listOfSystems
  }

  /**
   * Empty in simple-controller mode, since isdkSystems is null there.
   */
  override fun systemsToRegister(): List<SystemBase> =
      ArrayList<SystemBase>().also { list -> isdkSystems?.let { list.addAll(isdkSystems.systemsToRegister()) } }

  override fun lateSystemsToRegister(): List<SystemBase> =
      emptyList()


  override fun componentsToRegister(): List<ComponentRegistration> =
      ArrayList<ComponentRegistration>().also { list ->
        isdkSystems?.let { list.addAll(isdkSystems.componentsToRegister()) } }

  override fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    // The OpenXR loader is always needed; the Interaction SDK library is loaded only in the mode
    // that builds isdkSystems.
    loadLibrary("openxr_loader")
    if (inputSystemType == VrInputSystemType.INTERACTION_SDK) {
      loadLibrary("MetaSpatialSDKIsdk")
    }
  }

}
