/*
 * The registration of one introspection node; close removes whatever node sits at its path then.
 */
package com.meta.spatial.introspection

class Handle(val path: String, private val onClose: (String) -> Unit) : AutoCloseable {
  override fun close() = onClose(path)
}
