/*
 * Turns a PanelClickState component into a synthetic click on every panel. Each execute pass reads
 * the state from the last entity that carries that component. A PRESS_DOWN pass sends a press with
 * buttonA to all panels and rewrites the state to RELEASE. The next pass then sends the matching
 * input with no buttons and destroys that entity, which ends the click.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo

class PanelClickSystem : SystemBase() {

    val clickState: ClickState = ClickState.NONE

    // The synthetic click lands on the panel's centre.
    private val point = Vector3(0f, 0f, 0f)
    private val textureCoordinate = Vector2(0.5f, 0.5f)

    /**
     * A panel whose scene-object future has not completed gets no input, because getNow(null)
     * returns null and the safe call skips onInput.
     */
    override fun execute() {
        // Only the last matching entity's state survives the loop. With no such entity it stays
        // NONE and execute returns early.
        var clickState = ClickState.NONE
        // Retrieve PanelClickState from entities.
        val query = Query.where { has(PanelClickState.id) }
        var currEntity = Entity.nullEntity()
        query.eval().forEach { entity ->
            clickState = entity.getComponent<PanelClickState>().clickState
            // Kept so the PRESS_DOWN branch can rewrite this entity's state and the release branch
            // can destroy it.
            currEntity = entity
        }
        // If state is NONE return
        if (clickState == ClickState.NONE) return
        // If PRESS state then forward event to onInput with CLICK=true.
        else if (clickState == ClickState.PRESS_DOWN) {
            (systemManager.findSystem<PanelCreationSystem>()).forEachPanel { entity, panel ->
                panel.getNow(null)
                    ?.onInput(
                        HitInfo(
                            entity,
                            0L,
                            0,
                            0,
                            0f,
                            point,
                            Vector3(1f, 0f, 0f),
                            textureCoordinate
                        ), Entity(2000L), 1, ButtonBits.ButtonA, 1000L
                    )
            }
            // Create a new PanelClickState component class with ClickState.RELEASE
            currEntity.setComponent(PanelClickState(ClickState.RELEASE))
        }
        // Else forward event to onInput with CLICK=false.
        else {
            (systemManager.findSystem<PanelCreationSystem>()).forEachPanel { entity, panel ->
                panel.getNow(null)
                    ?.onInput(
                        HitInfo(
                            entity,
                            0L,
                            0,
                            0,
                            0f,
                            point,
                            Vector3(1f, 0f, 0f),
                            textureCoordinate
                        ), Entity(2000L), 1, 0, 1000L
                    )
            }
            clickState = ClickState.NONE
            // The query then no longer finds this entity, so later passes stop at the NONE check
            // until a new PanelClickState is added.
            currEntity.destroy()
        }
    }

    override fun getDependencies(): SystemDependencies {
        // Declares PanelCreationSystem as a dependency, since execute looks it up with findSystem
        // to reach the panels.
        return SystemDependencies(mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)))
    }

}
