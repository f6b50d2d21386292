package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Object containing registrations for the components of the Toolkit library, returned as a list
 * from `all()`
 */
object ToolkitComponentRegistrations {

  /** Return all toolkit component registrations */
  fun all(): List<ComponentRegistration<*>> =
      listOf(
          ComponentRegistration<Animated>(Animated, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Audio>(Audio, sendRate = SendRate.DEFAULT),
          ComponentRegistration<AvatarAttachment>(AvatarAttachment, sendRate = SendRate.DEFAULT),
          ComponentRegistration<AvatarBody>(AvatarBody, sendRate = SendRate.DEFAULT),
          ComponentRegistration<BlendedAnimation>(BlendedAnimation, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Box>(Box, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Controller>(Controller, sendRate = SendRate.DEFAULT),
          ComponentRegistration<CreatorVisibility>(CreatorVisibility, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Dome>(Dome, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Followable>(Followable, sendRate = SendRate.DEFAULT),
          ComponentRegistration<GLXF>(GLXF, sendRate = SendRate.DEFAULT),
          ComponentRegistration<GLXFRoot>(GLXFRoot, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Grabbable>(Grabbable, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Hittable>(Hittable, sendRate = SendRate.DEFAULT),
          ComponentRegistration<InteractivityInput>(InteractivityInput, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Light>(Light, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Material>(Material, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Mesh>(Mesh, sendRate = SendRate.DEFAULT),
          ComponentRegistration<MeshMaterialOverrides>(MeshMaterialOverrides, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Microgestures>(Microgestures, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Named>(Named, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Panel>(Panel, sendRate = SendRate.DEFAULT),
          ComponentRegistration<PanelClickState>(PanelClickState, sendRate = SendRate.DEFAULT),
          ComponentRegistration<PanelDimensions>(PanelDimensions, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Plane>(Plane, sendRate = SendRate.DEFAULT),
          ComponentRegistration<ProjectionLight>(ProjectionLight, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Quad>(Quad, sendRate = SendRate.DEFAULT),
          ComponentRegistration<RoundedBox>(RoundedBox, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Scale>(Scale, sendRate = SendRate.DEFAULT),
          ComponentRegistration<ScenePlane>(ScenePlane, sendRate = SendRate.DEFAULT),
          ComponentRegistration<SceneVolume>(SceneVolume, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Sphere>(Sphere, sendRate = SendRate.DEFAULT),
          ComponentRegistration<SupportsLocomotion>(SupportsLocomotion, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Transform>(Transform, sendRate = SendRate.DEFAULT),
          ComponentRegistration<TransformParent>(TransformParent, sendRate = SendRate.DEFAULT),
          ComponentRegistration<VisibilityState>(VisibilityState, sendRate = SendRate.DEFAULT),
          ComponentRegistration<Visible>(Visible, sendRate = SendRate.DEFAULT),
      )
}
