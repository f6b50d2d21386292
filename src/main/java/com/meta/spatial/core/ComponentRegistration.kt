/*
 * Bundles a component class, its companion and send rate for later registration; createConfig
 * takes the class from the reified T.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

@DoNotStripAny
public class ComponentRegistration(
    public val clazz: KClass<out ComponentBase>,
    public val companionObjectInstance: ComponentCompanion,
    public val sendRate: SendRate = SendRate.DEFAULT,
) {
  public companion object {
    public inline fun <reified T : ComponentBase> createConfig(
        companionObjectInstance: ComponentCompanion,
        sendRate: SendRate = SendRate.DEFAULT,
    ): ComponentRegistration =
        ComponentRegistration(T::class, companionObjectInstance, sendRate = sendRate)
  }
}
