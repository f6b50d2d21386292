/*
 * Looks a view model up on first use: the owner's model of that class if it already holds one,
 * else a new one from the producer, which the owner then holds.
 */
package com.meta.spatial.toolkit

import kotlin.reflect.KClass

class LazyViewModel<VM : SpatialViewModel>(
    private val vmArgs: Map<String, Any>,
    private val viewModelStoreOwner: SpatialViewModelOwner,
    private val viewModelProducer: (Map<String, Any>) -> VM,
    private val viewModelClass: KClass<VM>,
) : Lazy<VM> {
  private var cached: VM? = null

  override val value: VM
    get() =
        cached
            ?: (viewModelStoreOwner.viewModels.firstOrNull { viewModelClass.java.isInstance(it) }
                    ?.let { viewModelClass.java.cast(it) }
                    ?: viewModelProducer(vmArgs).also { viewModelStoreOwner.viewModels.add(it) })
                .also { cached = it }

  override fun isInitialized(): Boolean = cached != null
}
