package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Object containing registrations for the components of the Toolkit library, returned as a list
 * from `all()`
 */
object ToolkitComponentRegistrations {

  /** Return all toolkit component registrations */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration.createConfig<Animated>(Animated, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Audio>(Audio, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<AvatarAttachment>(AvatarAttachment, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<AvatarBody>(AvatarBody, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<BlendedAnimation>(BlendedAnimation, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Box>(Box, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Controller>(Controller, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<CreatorVisibility>(CreatorVisibility, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Dome>(Dome, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Followable>(Followable, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<GLXF>(GLXF, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<GLXFRoot>(GLXFRoot, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Grabbable>(Grabbable, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Hittable>(Hittable, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<InteractivityInput>(InteractivityInput, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Light>(Light, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Material>(Material, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Mesh>(Mesh, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<MeshMaterialOverrides>(MeshMaterialOverrides, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Microgestures>(Microgestures, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Named>(Named, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Panel>(Panel, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<PanelClickState>(PanelClickState, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<PanelDimensions>(PanelDimensions, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Plane>(Plane, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<ProjectionLight>(ProjectionLight, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Quad>(Quad, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<RoundedBox>(RoundedBox, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Scale>(Scale, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<ScenePlane>(ScenePlane, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<SceneVolume>(SceneVolume, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Sphere>(Sphere, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<SupportsLocomotion>(SupportsLocomotion, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Transform>(Transform, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<TransformParent>(TransformParent, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<VisibilityState>(VisibilityState, sendRate = SendRate.DEFAULT),
          ComponentRegistration.createConfig<Visible>(Visible, sendRate = SendRate.DEFAULT),
      )
}
