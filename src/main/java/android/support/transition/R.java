package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296274;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296277;
        public static final int action_text = 2131296283;
        public static final int actions = 2131296284;
        public static final int async = 2131296301;
        public static final int blocking = 2131296306;
        public static final int chronometer = 2131296333;
        public static final int forever = 2131296383;
        public static final int ghost_view = 2131296384;
        public static final int icon = 2131296401;
        public static final int icon_group = 2131296402;
        public static final int info = 2131296409;
        public static final int italic = 2131296411;
        public static final int line1 = 2131296449;
        public static final int line3 = 2131296450;
        public static final int normal = 2131296492;
        public static final int notification_background = 2131296493;
        public static final int notification_main_column = 2131296494;
        public static final int notification_main_column_container = 2131296495;
        public static final int parent_matrix = 2131296500;
        public static final int right_icon = 2131296518;
        public static final int right_side = 2131296519;
        public static final int save_image_matrix = 2131296529;
        public static final int save_non_transition_alpha = 2131296530;
        public static final int save_scale_type = 2131296531;
        public static final int tag_transition_group = 2131296586;
        public static final int text = 2131296590;
        public static final int text2 = 2131296591;
        public static final int time = 2131296597;
        public static final int title = 2131296598;
        public static final int transition_current_scene = 2131296605;
        public static final int transition_layout_save = 2131296606;
        public static final int transition_position = 2131296607;
        public static final int transition_scene_layoutid_cache = 2131296608;
        public static final int transition_transform = 2131296609;
    }
}
