/*
 * Stand-in for loading the engine's native libraries (libMetaSpatialSDK and those features ask
 * for, such as openxr_loader) in a VR activity: the engine is the shadows in stubs/engine, so
 * there is nothing to load.
 */
package com.meta.spatial.runtime

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(VrActivity::class)
class ShadowVrActivity : ShadowActivity() {
  @Implementation fun loadLibrary(name: String) {}
}
