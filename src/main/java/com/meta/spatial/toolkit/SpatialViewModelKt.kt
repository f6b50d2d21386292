/*
 * Gives a SpatialViewModelOwner a lazily created view model of a reified type by passing the args,
 * owner, producer and class to LazyViewModel.
 */
@file:JvmName("SpatialViewModelKt")

package com.meta.spatial.toolkit

public inline fun <reified VM : SpatialViewModel> SpatialViewModelOwner.viewModels(
    args: Map<String, Any> = mapOf(),
    owner: SpatialViewModelOwner = this,
    noinline producer: (Map<String, Any>) -> VM = {
      requireNotNull(
          VM::class.constructors.firstOrNull {
            // The default producer ignores args and calls the first constructor with no
            // parameters; if there is none, requireNotNull throws IllegalArgumentException with
            // this message.
            it.parameters.isEmpty() // ensure zero args
          }
              ?.call()) {
            "Primary constructor does not exist or requires one or more parameters.  Please " +
                "make your primary constructor require zero parameters or " +
                "provide a factory producer"
          }
    },
): Lazy<VM> =
    LazyViewModel(
        vmArgs = args,
        viewModelStoreOwner = owner,
        viewModelProducer = producer,
        viewModelClass = VM::class,
    )
