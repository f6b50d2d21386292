/*
 * Stand-in for the engine's native introspection registry (libMetaSpatialSDK). Without the engine
 * no native nodes exist, so snapshot and list find none; the other natives are not shadowed.
 */
package com.meta.spatial.introspection

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.meta.spatial.introspection.NativeIntrospectionRegistry")
class ShadowNativeIntrospectionRegistry {
  companion object {
    @JvmStatic @Implementation fun nativeSnapshot(pathPrefix: String): Array<String> = arrayOf()

    @JvmStatic @Implementation fun nativeList(pathPrefix: String): Array<String> = arrayOf()
  }
}
