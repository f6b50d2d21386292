package com.meta.spatial.isdk;

public final class R {
  private R() {}

  public static final class id {
    public static int isdk_box_collider_class = 0x7f0700bd;
    public static int isdk_box_collider_offset = 0x7f0700be;
    public static int isdk_box_collider_size = 0x7f0700bf;
    public static int isdk_curved_panel_class = 0x7f0700c0;
    public static int isdk_curved_panel_field_of_view = 0x7f0700c1;
    public static int isdk_grab_constraints_class = 0x7f0700c2;
    public static int isdk_grab_constraints_depth_min_max = 0x7f0700c3;
    public static int isdk_grab_constraints_lateral_min_max = 0x7f0700c4;
    public static int isdk_grab_constraints_lock_flags_value = 0x7f0700c5;
    public static int isdk_grab_constraints_max_grabbers = 0x7f0700c6;
    public static int isdk_grab_constraints_scale_min_max = 0x7f0700c7;
    public static int isdk_grab_constraints_vertical_min_max = 0x7f0700c8;
    public static int isdk_grab_filter_class = 0x7f0700c9;
    public static int isdk_grab_filter_hand_contact_palm = 0x7f0700ca;
    public static int isdk_grab_filter_hand_contact_pinch = 0x7f0700cb;
    public static int isdk_grab_filter_hand_distance_palm = 0x7f0700cc;
    public static int isdk_grab_filter_hand_distance_pinch = 0x7f0700cd;
    public static int isdk_grabbable_billboard_orientation = 0x7f0700ce;
    public static int isdk_grabbable_class = 0x7f0700cf;
    public static int isdk_grabbable_enabled = 0x7f0700d0;
    public static int isdk_grabbable_grab_state = 0x7f0700d1;
    public static int isdk_grabbable_movement_type = 0x7f0700d2;
    public static int isdk_grabbable_responsiveness = 0x7f0700d3;
    public static int isdk_panel_dimensions_class = 0x7f0700d4;
    public static int isdk_panel_dimensions_dimensions = 0x7f0700d5;
    public static int isdk_panel_dimensions_local_offset = 0x7f0700d6;
    public static int isdk_panel_grab_handle_class = 0x7f0700d7;
    public static int isdk_panel_grab_handle_color = 0x7f0700d8;
    public static int isdk_panel_grab_handle_grab_handle_collision_widths = 0x7f0700d9;
    public static int isdk_panel_grab_handle_outset = 0x7f0700da;
    public static int isdk_panel_grab_handle_resize_corner_collision_inset = 0x7f0700db;
    public static int isdk_panel_grab_handle_resize_corner_collision_sizes = 0x7f0700dc;
    public static int isdk_panel_grab_handle_scale_factor = 0x7f0700dd;
    public static int isdk_panel_grab_handle_z_offset = 0x7f0700de;
    public static int isdk_panel_resize_active_resize_corner = 0x7f0700df;
    public static int isdk_panel_resize_class = 0x7f0700e0;
    public static int isdk_panel_resize_enabled = 0x7f0700e1;
    public static int isdk_panel_resize_max_dimensions = 0x7f0700e2;
    public static int isdk_panel_resize_min_dimensions = 0x7f0700e3;
    public static int isdk_panel_resize_preserve_aspect_ratio = 0x7f0700e4;
    public static int isdk_panel_resize_resize_mode = 0x7f0700e5;
    public static int isdk_panel_resize_resize_sensitivity = 0x7f0700e6;
    public static int isdk_panel_resize_smoothing_decay_coefficient = 0x7f0700e7;
    public static int isdk_panel_resize_smoothing_enabled = 0x7f0700e8;
    public static int isdk_sphere_collider_class = 0x7f0700e9;
    public static int isdk_sphere_collider_radius = 0x7f0700ea;

    private id() {}
  }
  public static final class drawable {
    public static int dot_cursor = 0x7f050002;

    private drawable() {}
  }
}
