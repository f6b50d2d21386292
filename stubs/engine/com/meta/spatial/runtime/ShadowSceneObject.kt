/*
 * Stand-in for the engine's scene objects behind SceneObject (libMetaSpatialSDK): each gets a
 * handle and a record in SceneEngine with its mesh, position, rotation, scale and visibility; its
 * materials are those its mesh was made with. Euler rotation, node transforms, animation and
 * interactivity events are not shadowed and do nothing.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneObject::class)
class ShadowSceneObject {
  @Implementation
  fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long {
    val handle = SceneEngine.newHandle()
    SceneEngine.sceneObjects[handle] = SceneEngine.SceneObjectState(mesh, entId, name)
    return handle
  }

  @Implementation
  fun nativeSetMesh(scene: Long, handle: Long, mesh: Long) {
    SceneEngine.sceneObjects[handle]?.mesh = mesh
  }

  @Implementation
  fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray = materials(sceneObject)

  @Implementation
  fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray = materials(sceneObject)

  private fun materials(sceneObject: Long): LongArray =
      SceneEngine.sceneObjects[sceneObject]?.let { SceneEngine.meshMaterials[it.mesh] } ?: LongArray(0)

  @Implementation
  fun nativeSetVisible(sceneObject: Long, isVisible: Boolean) {
    SceneEngine.sceneObjects[sceneObject]?.visible = isVisible
  }

  @Implementation
  fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float) {
    SceneEngine.sceneObjects[sceneObject]?.position = Vector3(x, y, z)
  }

  @Implementation
  fun nativeSetRotationQuat(sceneObject: Long, x: Float, y: Float, z: Float, w: Float) {
    SceneEngine.sceneObjects[sceneObject]?.rotation = Quaternion(w, x, y, z)
  }

  @Implementation
  fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float) {
    SceneEngine.sceneObjects[sceneObject]?.scale = Vector3(x, y, z)
  }

  @Implementation
  fun nativeDestroy(scene: Long, sceneObject: Long) {
    SceneEngine.sceneObjects.remove(sceneObject)
  }
}
