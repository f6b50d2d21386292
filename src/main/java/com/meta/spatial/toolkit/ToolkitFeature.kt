/*
 * Wires the toolkit into the spatial runtime by supplying ordered system lists for the early,
 * normal and late phases, plus the component registrations. Construction also installs fixed early
 * and late systems directly on the system manager. The early phase builds a MeshManager whose
 * creators are keyed by mesh URI. Each creator reads the entity's shape component, which must be
 * present, and its Material, which is made if absent, builds a SceneMesh from them and then
 * recycles both pooled components. Shutdown clears the shared scene texture cache.
 */
package com.meta.spatial.toolkit

import android.content.Context

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneMesh

class ToolkitFeature(
    val glXFManager: GLXFManager,
    private val spatial: SpatialInterface,
    private val systemManager: SystemManager,
    private val ctx: Context,
) : SpatialFeature {
  /**
   * An init block runs during construction, so these fixed early and late systems are placed on
   * the system manager before any method of this feature can be called.
   */
  init {
    systemManager.setEarlySystems(
        listOf(
            RunMainThreadWorkItemsSystem(spatial),
            NetworkingTickSystem(spatial),
            TickControllerSystem(spatial),
        )
    )
    systemManager.setLateSystems(listOf(DeleteEntitiesSystem(), ResetDataModelSystem(spatial)))
  }

  override fun earlySystemsToRegister(): List<SystemBase> {
    // This single instance is both returned in the early list and handed to MeshManager, so the
    // mesh manager and the scheduler share the same SceneObjectSystem with Mesh and Panel
    // registered.
    val sceneObjectSystem = SceneObjectSystem().apply {
      registerComponentType(Mesh.id)
      registerComponentType(Panel.id)
    }

    // The non-null assertion throws NullPointerException if the system manager has no scene yet,
    // so this method must only be called once a scene exists.
    val scene = systemManager.scene!!
    // Each URI maps to a creator lambda that captures ctx. A lookup for an unlisted URI finds no
    // entry in this map.
    val meshCreators =
        hashMapOf(
            "mesh://plane" to { entity: Entity -> createPlaneMesh(entity, ctx) },
            "mesh://sphere" to { entity: Entity -> createSphereMesh(entity, ctx) },
            "mesh://box" to { entity: Entity -> createBoxMesh(entity, ctx) },
            "mesh://roundedbox" to { entity: Entity -> createRoundedBoxMesh(entity, ctx) },
            "mesh://dome" to { entity: Entity -> createDomeMesh(entity, ctx) },
            "mesh://axis" to { entity: Entity -> createAxisMesh(entity, ctx) },
            "mesh://skybox" to { entity: Entity -> createSkyBoxMesh(entity, ctx) },
            "mesh://quad" to { entity: Entity -> createQuadMesh(entity, ctx) },
        )
    val meshManager = MeshManager(scene, meshCreators, sceneObjectSystem)
    // Text3D is kept out of the synchronous map. Its creator also receives the URI, so the text
    // can be taken from the URI itself.
    meshManager.registerAsyncMeshCreator("mesh://text3d") { entity, uri ->
      Text3DMeshCreator.createText3DMesh(entity, uri, ctx)
    }

    val systems =
        arrayOf(
            sceneObjectSystem,
            ProcessListenersSystem(spatial),
            PlayerBodyAttachmentSystem(),
            AvatarSystem(),
            MeshCreationSystem(meshManager),
            MeshCacheSweepSystem(meshManager),
            PanelDimensionsSystem(),
        )

    // PanelCreationSystem is appended after the array, so it comes last in the early list and
    // starts with an empty map.
    return systems.toList() + PanelCreationSystem(hashMapOf())
  }

  /**
   * The list is returned in exactly the order written here.
   */
  override fun systemsToRegister(): List<SystemBase> =
      listOf(
          PanelClickSystem(),
          MeshMaterialOverridesSystem(),
          GrabbableSystem(),
          GrabbableFollowableSystem(),
          FollowableSystem(),
          VisibleSystem(),
          ScaleSystem(),
          CreatorVisibilitySystem(),
          AudioSystem(),
          MicrogesturesSystem(),
          InteractivityInputSystem(),
          TickDataModelSystem(spatial),
          LightSystem(),
          ProjectionLightSystem(),
      )

  /**
   * SceneUpdateTickTime comes first and ResolveInput last in the late phase, following the order
   * of this list.
   */
  override fun lateSystemsToRegister(): List<SystemBase> =
      listOf(
          SceneUpdateTickTimeSystem(spatial),
          TickAnimationSystem(spatial),
          GLXFEntityDeletionSystem(glXFManager),
          TickTransformSystem(spatial),
          ResolveInputSystem(),
      )

  // Transform is registered separately with a low send rate.
  override fun componentsToRegister(): List<ComponentRegistration> =
      ToolkitComponentRegistrations.all().filterNot { it.clazz == Transform::class } +
          listOf(ComponentRegistration(Transform::class, Transform.Companion, SendRate.LOW))

  /**
   * Material keeps a texture cache across the scene, and it is emptied here when the runtime shuts
   * down.
   */
  override fun onSpatialShutdown() {
    Material.clearSceneTextureCache()
  }

  /**
   * Looks up the type id, borrows the pooled instance for the entity's id and tries to read the
   * entity's stored data into it. If that read yields null, it builds a component with maker and
   * sets it on the entity. It throws IllegalArgumentException when EntityContext has no component
   * manager. The caller recycles the result.
   */
  private inline fun <reified T : ComponentBase> getOrCreateComponent(
      entity: Entity,
      maker: () -> T,
  ): T {
    val componentManager =
        EntityContext.getComponentManager() ?: throw IllegalArgumentException("Required value was null.")
    val typeId = componentManager.typeID(T::class)
    val pool = entity.dataModel.getOrCreatePool(T::class)
    val component = entity.tryReadIntoComponent(pool.borrow(entity.id), typeId)
    if (component != null) {
      return component
    }
    val newComponent = maker()
    entity.setComponent(newComponent)
    return newComponent
  }

  /**
   * Uses the same pooled lookup as getOrCreateComponent but never creates anything. If the
   * component is absent, it throws a RuntimeException whose message names the type, the entity id
   * and creationType.
   */
  private inline fun <reified T : ComponentBase> requireComponentForMesh(
      entity: Entity,
      creationType: String,
  ): T {
    val errorMessage =
        "component [${T::class.qualifiedName}] not found for entity ${entity.id} during $creationType. Entity ${entity.id} requires component ${T::class.qualifiedName} to be set on the same entity. Make sure component ${T::class.qualifiedName} is set on the entity before the next system tick. Entity Log: $entity"
    val componentManager =
        EntityContext.getComponentManager() ?: throw IllegalArgumentException("Required value was null.")
    val typeId = componentManager.typeID(T::class)
    val pool = entity.dataModel.getOrCreatePool(T::class)
    return entity.tryReadIntoComponent(pool.borrow(entity.id), typeId)
        ?: throw RuntimeException(errorMessage)
  }

  /**
   * Builds a slab 0.1 thick just below y = 0, centred on x and z. For example, width 2 and depth 4
   * give x from -1 to 1, z from -2 to 2 and y from -0.1 to 0.
   */
  private fun createPlaneMesh(entity: Entity, ctx: Context): SceneMesh {
    val plane = requireComponentForMesh<Plane>(entity, "Plane mesh creation")

    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.box(
            minx = -plane.width / 2.0f,
            miny = -0.1f,
            minz = -plane.depth / 2.0f,
            maxx = plane.width / 2.0f,
            maxy = 0.0f,
            maxz = plane.depth / 2.0f,
            mat.generateSceneMaterial(entity, ctx),
        )

    // Both components are pooled. Their values have already been consumed by SceneMesh.box, so
    // returning them now is the last step before the result.
    plane.recycle()
    mat.recycle()

    return result
  }

  private fun createSphereMesh(entity: Entity, ctx: Context): SceneMesh {
    val sphere = requireComponentForMesh<Sphere>(entity, "Sphere mesh creation")
    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.sphere(
            sphere.radius,
            mat.generateSceneMaterial(entity, ctx),
        )

    sphere.recycle()
    mat.recycle()

    return result
  }

  /**
   * The axis mesh has fixed dimensions and reads no shape component, so only the Material is
   * required.
   */
  private fun createAxisMesh(entity: Entity, ctx: Context): SceneMesh {
    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.axis(
            1.0f,
            0.1f,
            mat.generateSceneMaterial(entity, ctx),
        )

    mat.recycle()

    return result
  }

  private fun createBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val bc = requireComponentForMesh<Box>(entity, "Box mesh creation")

    // min and max are read before bc.recycle, and the mesh is built from these locals rather than
    // from the component after it is recycled.
    val min = bc.min
    val max = bc.max
    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.box(
            min.x,
            min.y,
            min.z,
            max.x,
            max.y,
            max.z,
            mat.generateSceneMaterial(entity, ctx),
        )

    bc.recycle()
    mat.recycle()

    return result
  }

  /**
   * Only the x and y of each corner are kept, so the quad is always flat at z = 0. For example, a
   * min of (-1, -1, 5) becomes (-1, -1, 0).
   */
  private fun createQuadMesh(entity: Entity, ctx: Context): SceneMesh {
    val bc = requireComponentForMesh<Quad>(entity, "Quad mesh creation")

    val min = bc.min
    val max = bc.max
    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.quad(
            Vector3(min.x, min.y, 0f),
            Vector3(max.x, max.y, 0f),
            mat.generateSceneMaterial(entity, ctx),
        )
    bc.recycle()
    mat.recycle()
    return result
  }

  private fun createRoundedBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val bc = requireComponentForMesh<RoundedBox>(entity, "RoundedBox mesh creation")

    val min = bc.min
    val max = bc.max
    val radius = bc.radius

    val mat = getOrCreateComponent<Material>(entity) { Material() }

    // The min and max vectors and the radius go straight to SceneMesh.roundedBox; no change is
    // made to them here.
    val result =
        SceneMesh.roundedBox(
            min,
            max,
            radius,
            mat.generateSceneMaterial(entity, ctx),
        )

    bc.recycle()
    mat.recycle()
    return result
  }

  private fun createDomeMesh(entity: Entity, ctx: Context): SceneMesh {
    val dome = requireComponentForMesh<Dome>(entity, "Dome mesh creation")

    val mat = getOrCreateComponent<Material>(entity) { Material() }

    // Only the dome's radius shapes the mesh; the Material supplies its surface.
    val result =
        SceneMesh.dome(
            dome.radius,
            mat.generateSceneMaterial(entity, ctx),
        )

    dome.recycle()
    mat.recycle()

    return result
  }

  /**
   * The skybox size is fixed at 950, and only the Material is read from the entity.
   */
  private fun createSkyBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val mat = getOrCreateComponent<Material>(entity) { Material() }

    val result =
        SceneMesh.skybox(
            950.0f,
            mat.generateSceneMaterial(entity, ctx),
        )

    mat.recycle()
    return result
  }
}
