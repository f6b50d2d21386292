/*
 * Read-only snapshot of the ComponentManager's attribute info, keyed by attribute key and by
 * component type id, with the version it had when taken.
 */
package com.meta.spatial.core

class AttributeInfoMap(val map: Map<Int, AttributeInfo>, val version: Int)
