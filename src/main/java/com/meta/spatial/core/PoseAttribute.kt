/*
 * Stores a Pose for one component attribute slot, exposed as a delegated property and held as a
 * WatchedPose bound to this attribute. Delegated writes and markDirty stamp a fresh
 * GlobalLastUpdate number on both the attribute and its component.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

public class PoseAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Pose
) :
    TypedAbstractAttribute<Pose>(key, component, attributeIndex) {
  public var value: WatchedPose = WatchedPose(this, initialValue.t, initialValue.q)

  init {
    // Registers itself in the component's slot during construction, so the slot is filled as soon
    // as the attribute exists.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Pose {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Pose) {
    if (this.value == value) {
      return
    }
    this.value = WatchedPose(this, value.t, value.q)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    val newPose = (value as Pose)
    if (this.value == newPose) {
      return
    }
    this.value = WatchedPose(this, newPose.t, newPose.q)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }
  override fun get(): Any {
    return this.value
  }

  fun markDirty(potentialValue: WatchedPose) {
    // Identity, not equality: only the WatchedPose currently held counts, so one that has since
    // been replaced no longer bumps versions.
    if (potentialValue === this.value) {
      val version = GlobalLastUpdate.incAndGet()
      this.version = version
      component.lastMutationVersion = version
    }
  }
}
