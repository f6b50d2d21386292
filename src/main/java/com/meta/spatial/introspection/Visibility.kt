/*
 * Who may see an introspection node: Debug nodes are hidden in production mode, ProductionSafe
 * nodes never are.
 */
package com.meta.spatial.introspection

enum class Visibility {
  Debug,
  ProductionSafe,
}
