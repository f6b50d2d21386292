/*
 * Extension functions that build ECS entities from common component sets: named entities, GLB or
 * mesh-and-material models, box and sphere primitives, and 2D panels. Each factory places its
 * fixed components ahead of the caller's vararg extras and hands them all to one create or
 * setComponents call, so the extras are added in the same step as the required components. The
 * panel factories that take an explicit id wrap that id in a new Entity handle instead of calling
 * create.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Entity

/**
 * Sets the Named component and returns the receiver itself, so the call can be chained after a
 * factory call.
 */
fun Entity.addName(name: String): Entity {
  this.setComponent(Named(name))
  return this
}

/**
 * Creates a new entity for a standard GLB 3D model.
 *
 * @param mesh The [Mesh] asset tag for the 3D model.
 * @param transform The [Transform] component defining the entity's spatial position and rotation.
 * @param components Optional variable arrangement of additional [ComponentBase]s to attach to the entity.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.fromGLB(
    mesh: Mesh,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // The vararg array must be spread with * so that each extra component becomes its own argument
  // rather than a single array argument.
  return create(
      mesh,
      transform,
      *components
  )
}

/**
 * Creates a new entity for a basic 3D model utilizing custom geometry meshes and custom
 * material shaders.
 *
 * @param mesh The [Mesh] asset tag for the geometry.
 * @param material The [Material] shader to apply to the mesh.
 * @param transform The [Transform] component defining the entity's spatial position and rotation.
 * @param components Optional variable arrangement of additional [ComponentBase]s to attach to the entity.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.fromMeshAndMaterial(
    mesh: Mesh,
    material: Material,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  return create(
      mesh,
      material,
      transform,
      *components
  )
}

/**
 * Creates a new entity for a 3D box aligned straight.
 *
 * @param length The dimensions (radius/size) scale of the generated box geometry.
 * @param transform The [Transform] component defining the entity's spatial position and rotation.
 * @param material Optional custom [Material] shader. Defaults to a white base color.
 * @param components Optional variable arrangement of additional [ComponentBase]s to attach to the entity.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.fromBox(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  // A null material falls back to a new Material with base color (1, 1, 1), which is white. A
  // material that is passed in is used as it is. The shadowing val hides the nullable parameter,
  // so the code below only sees a non-null Material.
  val material =
      material
          ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  return create(
      material,
      Mesh(Uri.parse("mesh://box")),
      Box(length),
      transform,
      *components
  )
}

/**
 * Creates a new entity for a 3D sphere aligned straight.
 *
 * @param length The dimensions (radius/size) scale of the generated sphere geometry.
 * @param transform The [Transform] component defining the entity's spatial position and rotation.
 * @param material Optional custom [Material] shader. Defaults to a white base color.
 * @param components Optional variable arrangement of additional [ComponentBase]s to attach to the entity.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.fromSphere(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  // The same white default as in fromBox applies when no material is passed.
  val material =
      material
          ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  // Only the mesh URI and the Sphere shape component differ from fromBox.
  return create(
      material,
      Mesh(Uri.parse("mesh://sphere")),
      Sphere(length),
      transform,
      *components
  )
}

/**
 * Creates a new ECS [Entity] linking to an existing [PanelRegistration], mapping its spatial layout
 * to a [Transform].
 *
 * @param registry The [PanelRegistration] storing the composable panel data.
 * @param transform The [Transform] defining where the 2D UI panel lives in the 3D world.
 * @param components Optional variable arrangement of additional [ComponentBase]s to attach.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.fromPanelRegistry(
    registry: PanelRegistration,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // A new entity is created for the panel. The panel component comes from the registration,
  // followed by the transform and then the extras.
  return create(
      registry.panelComponent(), transform, *components
  )
}


/**
 * Creates a new entity for a 2D panel.
 *
 * The created entity will include a [Panel] and the given [Transform], plus any additional
 * components provided.
 *
 * @param panelId The ID of the panel resource to display (e.g. R.id.panel_id)
 * @param transform The initial [Transform] to apply to the entity.
 * @param components Optional variable arguments of additional [ComponentBase]s to attach.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.createPanelEntity(
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // Entity.create receives one list: the Panel for panelId first, then the transform, then the
  // extras.
  return Entity.create(listOf(Panel(panelId), transform, *components))
}

/**
 * Creates a new entity with the specified entity id for a 2D panel.
 *
 * The created entity will include a [Panel] and the given [Transform], plus any additional
 * components provided.
 *
 * @param entityId the desired entity id.
 * @param panelId The ID of the panel resource to display (e.g. R.id.panel_id)
 * @param transform The initial [Transform] to apply to the entity.
 * @param components Optional variable arguments of additional [ComponentBase]s to attach.
 * @return The newly created [Entity] instance.
 */
fun Entity.Companion.createPanelEntity(
    entityId: Int,
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // Unlike the overload above, this sets components on a caller-chosen id rather than calling
  // create, so the choice of id is left to the caller.
  return Entity(entityId.toLong()).setComponents(listOf(Panel(panelId), transform, *components))
}
