/*
 * How a glXF is reloaded when its file changes: its node entities are deleted and built anew.
 */
package com.meta.spatial.toolkit

enum class GLXFReloadType {
  DELETE_AND_RECREATE_ENTITIES,
}
