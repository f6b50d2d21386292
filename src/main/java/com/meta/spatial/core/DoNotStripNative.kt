/*
 * Keep marker for classes and companions that declare native methods, so their JNI names survive
 * shrinking.
 */
package com.meta.spatial.core

annotation class DoNotStripNative
