/*
 * Something that holds SpatialViewModels (an activity or service); the models it holds are closed
 * when it goes away.
 */
package com.meta.spatial.toolkit

interface SpatialViewModelOwner {
  val viewModels: MutableSet<SpatialViewModel>
}
