/*
 * Caches one component object per entity ID, built by producer. borrow returns the cached object
 * with true only when it is clean and cachable, returns it with false otherwise, and creates and
 * caches a new one when none exists. recycle only sets a flag, while clearEnt and clear drop
 * entries.
 */
package com.meta.spatial.core

public class ComponentPool<E : ComponentBase>(
    private val producer: () -> E,
    @DoNotStrip private val name: String,
) {
  @DoNotStrip private val objRefPool = HashMap<Long, E>()

  @DoNotStrip
  public fun borrow(entID: Long): Pair<E, Boolean> {
    if (objRefPool.containsKey(entID)) {
      val cachedObj = objRefPool[entID]
      if (cachedObj != null) {
        // Clean means no mutation since the object's timestamp, for example lastMutationVersion 7
        // and timeStamp 7.
        val isClean = cachedObj.lastMutationVersion == cachedObj.timeStamp.toULong()
        if (isClean && cachedObj.cachable) {
          CP_Stats_ComponentBorrows++
          cachedObj.recycled = false
          return Pair(cachedObj, true)
        } else {
          // Cached object can't be reused as-is - hand it back flagged as not reusable
          if (!isClean) {
            CP_Stats_ComponentBorrowFailedDirty++
          }
          if (!cachedObj.cachable) {
            CP_Stats_ComponentBorrowFailedNotCachable++
          }
          cachedObj.recycled = false
          // Still the cached object, with the same false flag as a newly created one.
          return Pair(cachedObj, false)
        }
      }
    }
    CP_Stats_ComponentCreates++
    val createdObj = borrowOrCreate(entID)
    return Pair(createdObj, false)
  }

  @DoNotStrip
  private fun borrowOrCreate(entID: Long): E {
    val obj = producer.invoke()
    obj.setPool(this, entID)
    objRefPool[entID] = obj
    return obj
  }

  @DoNotStrip
  public fun createWithoutEnt(): Pair<E, Boolean> {
    val obj = producer.invoke()
    // Entity ID 0 stands for no entity: the object is never stored in objRefPool, and recycle
    // ignores ID 0.
    obj.setPool(this, 0)
    return Pair(obj, false)
  }

  @DoNotStrip
  public fun recycle(obj: ComponentBase, entID: Long) {
    if (entID == 0L) {
      return
    }
    // The entry stays cached until clearEnt or clear removes it.
    obj.recycled = true
  }

  @DoNotStrip public fun hasComponent(entID: Long): Boolean = objRefPool.containsKey(entID)

  @DoNotStrip
  public fun clearEnt(entID: Long) {
    objRefPool.remove(entID)
  }

  @DoNotStrip
  public fun clear() {
    objRefPool.clear()
  }
}
