/*
 * Keep marker for code shrinkers: a class, member or accessor with this annotation is reached from
 * native code or by reflection and must keep its name.
 */
package com.meta.spatial.core

annotation class DoNotStrip
