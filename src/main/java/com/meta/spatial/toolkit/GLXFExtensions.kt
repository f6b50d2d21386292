/*
 * File extensions that mark a glXF composition (anything else an asset names is a model).
 */
package com.meta.spatial.toolkit

val SUPPORTED_GLXF_EXTENSIONS: Set<String> = setOf("glxf")
