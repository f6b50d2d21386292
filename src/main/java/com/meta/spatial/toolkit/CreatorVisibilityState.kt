/*
 * Whether an entity is shown only to the client that created it, or to everyone but that client.
 */
package com.meta.spatial.toolkit

enum class CreatorVisibilityState {
  CREATOR_ONLY_VISIBLE,
  CREATOR_ONLY_INVISIBLE,
}
