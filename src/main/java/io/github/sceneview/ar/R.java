package io.github.sceneview.ar;

/**
 * Library resource identifiers (strings / drawables).
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int sceneview_tap_on_surface = 2131558502;
        public static int sceneview_camera_permission_required = 2131558488;
        public static int sceneview_camera_unavailable_message = 2131558489;
        public static int sceneview_insufficient_light_message = 2131558493;
        public static int sceneview_insufficient_features_message = 2131558491;
        public static int sceneview_excessive_motion_message = 2131558490;
        public static int sceneview_bad_state_message = 2131558487;
        public static int sceneview_unknown_tracking_failure = 2131558503;
        public static int sceneview_insufficient_light_android_s_message = 2131558492;
        public static int sceneview_plane_discovery_hint = 2131558497;
        public static int sceneview_plane_discovery_help = 2131558496;
        public static int sceneview_plane_discovery_got_it = 2131558494;
        public static int sceneview_plane_discovery_hand_animation = 2131558495;
        public static int sceneview_plane_discovery_tips_title = 2131558501;
        public static int sceneview_plane_discovery_tip_move_slowly = 2131558499;
        public static int sceneview_plane_discovery_tip_lighting = 2131558498;
        public static int sceneview_plane_discovery_tip_texture = 2131558500;
    }

    public static final class drawable {
        private drawable() {}

        public static int sceneview_fit_to_scan = 2131165313;
    }
}
