/*
 * Reuses scene objects across frames. reset hides the objects handed out so far and rewinds the
 * counter, then borrow hands them out again in order and creates one only when all existing
 * objects are in use. destroy frees every object ever created.
 */
package com.meta.spatial.isdk

import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject

internal class IsdkSceneObjectPool(
    private val scene: Scene,
    private val meshFactory: () -> SceneMesh,
    private val namePrefix: String,
) {
  private var usedCount = 0
  private val sceneObjects = mutableListOf<SceneObject>()

  fun reset() {
    for (i in 0 until usedCount) {
      sceneObjects[i].setIsVisible(false)
    }
    usedCount = 0
  }

  fun destroy() {
    for (so in sceneObjects) {
      so.destroy()
    }
  }

  val borrowedCount: Int
    get() = usedCount

  /**
   * New objects are named with the prefix plus their index and skip frustum culling.
   */
  fun borrow(): SceneObject {
    return if (usedCount == sceneObjects.size) {
        val name = "${namePrefix}${usedCount}"
        val mesh = meshFactory()
        SceneObject(scene, mesh, name, null)
            .apply { shouldFrustumCull(false) }
            .also {
              sceneObjects.add(it)
            }
      } else {
        sceneObjects[usedCount].apply { setIsVisible(true) }
      }
      .also { usedCount++ }
  }
}
