/*
 * Marks a class whose instances own a native handle that must be released explicitly.
 */
package com.meta.spatial.core

@Target(AnnotationTarget.CLASS) annotation class HoldsNativeHandle
