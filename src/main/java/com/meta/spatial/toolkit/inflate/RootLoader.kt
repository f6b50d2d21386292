/*
 * Loader of the Root tag that every scene XML starts with: it has no attributes of its own and
 * hands each child tag to that tag's loader.
 */
package com.meta.spatial.toolkit.inflate

@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
class RootLoader : BaseLoader()
