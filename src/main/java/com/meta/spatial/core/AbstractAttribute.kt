/*
 * One attribute slot of a component. version is the attribute's change stamp; get and set move
 * the value in the form the data model packs it (Booleans and enums as Int, colors as Vector4).
 */
package com.meta.spatial.core

interface AbstractAttribute {
  var version: ULong

  fun get(): Any

  fun set(value: Any)
}
