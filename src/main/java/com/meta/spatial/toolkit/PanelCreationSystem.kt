/*
 * Builds a panel scene object whenever an entity's Panel component changes. It calls the creator
 * registered under that panel's registration id and publishes the result through
 * SceneObjectSystem's per-entity future. Every entity it builds for is tracked, so forEachPanel
 * can visit them and delete and destroy can tear down their scene objects and cancel their
 * futures.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture

class PanelCreationSystem(val panelCreator: HashMap<Int, (Entity)->PanelSceneObject>) : SystemBase() {
    /**
     * LinkedHashSet keeps first-insertion order for forEachPanel and ignores re-adding an entity
     * whose Panel changes again.
     */
    private val panelEntities_: MutableSet<Entity> = LinkedHashSet<Entity>()

    override fun execute() {
        val query = Query.where { changed(Panel.Companion.id) }
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        for (entity in query.eval()) {
            val panel = entity.getComponent<Panel>()
            // An unregistered id throws, which aborts the rest of this execute pass instead of
            // skipping the entity.
            if (!panelCreator.containsKey(panel.panelRegistrationId)) {
                throw RuntimeException(
                    "No panel creator found for key \"" + panel.panelRegistrationId + "\". " +
                            "Please make sure you have set up a PanelRegistration before creating using a Panel component " +
                            "with this key (probably in your onCreate())."
                )
            }
            val existingFuture = sceneObjectSystem.getSceneObject(entity)
            // Only a completed future is examined. A pending one gives null here, so nothing is
            // destroyed for it.
            val existingPanel = if (existingFuture?.isDone == true) {
                existingFuture.getNow(null) as? PanelSceneObject
            } else {
                null
            }
            if (existingPanel != null) {
                Log.i(TAG, "Destroying the current panel for entity ${entity.id} before creating a new one")
                existingPanel.destroy()
            }
            val futureSceneObject = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
            val sceneObject = panelCreator.getValue(panel.panelRegistrationId).invoke(entity)
            // Completing the future hands the new panel to code reading it, including forEachPanel
            // callers that use getNow.
            futureSceneObject.complete(sceneObject)
            panelEntities_.add(entity)
        }
    }

    override fun delete(ent: Entity) {
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        val futureSceneObject = sceneObjectSystem.getSceneObject(ent)
        sceneObjectSystem.removeSceneObject(ent)
        // The panel is destroyed only if creation had finished. cancel(false) does nothing to a
        // completed future and marks a pending one cancelled.
        futureSceneObject?.getNow(null)?.destroy()
        futureSceneObject?.cancel(false)
        panelEntities_.remove(ent)
    }

    override fun destroy() {
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        for (entity in panelEntities_) {
            val futureSceneObject = sceneObjectSystem.getSceneObject(entity)
            sceneObjectSystem.removeSceneObject(entity)
            futureSceneObject?.getNow(null)?.destroy()
            futureSceneObject?.cancel(false)
        }
        panelEntities_.clear()
        super.destroy()
    }

    fun forEachPanel(action: (Entity, CompletableFuture<PanelSceneObject>) -> Unit) {
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        for (entity in panelEntities_) {
            val panel = sceneObjectSystem.getSceneObject(entity)
            if (panel != null) {
                // Entities with no scene object registered are skipped.
                action(entity, panel as CompletableFuture<PanelSceneObject>)
            }
        }
    }

    companion object {
        private const val TAG = "PanelCreationSystem"
    }
}
