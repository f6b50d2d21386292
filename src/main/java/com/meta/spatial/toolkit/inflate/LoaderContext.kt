/*
 * What a tag of an inflated scene XML inherits from its enclosing tags: the entity that component
 * tags put their components on. Each tag gets a copy of its parent's context, so a change made for
 * one element reaches its children but not its siblings.
 */
package com.meta.spatial.toolkit.inflate

import com.meta.spatial.core.Entity

class LoaderContext() {
  var entity_: Entity? = null

  constructor(parent: LoaderContext) : this() {
    entity_ = parent.entity_
  }
}
