package com.elneren.cast;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }


        public static int banner = 2131230799;


        public static int ic_add = 2131230889;


        public static int ic_back = 2131230890;


        public static int ic_check = 2131230897;


        public static int ic_chevron = 2131230898;


        public static int ic_dot = 2131230899;


        public static int ic_exit = 2131230900;


        public static int ic_film = 2131230901;


        public static int ic_grid = 2131230902;


        public static int ic_hide = 2131230903;


        public static int ic_history = 2131230904;


        public static int ic_launcher = 2131230905;


        public static int ic_list = 2131230906;


        public static int ic_lock = 2131230907;


        public static int ic_movie = 2131230908;


        public static int ic_next = 2131230909;


        public static int ic_pause = 2131230910;


        public static int ic_pin = 2131230911;


        public static int ic_play = 2131230912;


        public static int ic_prev = 2131230913;


        public static int ic_search = 2131230914;


        public static int ic_settings = 2131230915;


        public static int ic_soccer = 2131230916;


        public static int ic_sort = 2131230917;


        public static int ic_star = 2131230918;


        public static int ic_tv = 2131230919;

    }

    public static final class style {
        private style() {
        }


        public static int AppTheme = 2131755013;

    }

    public static final class xml {
        private xml() {
        }


        public static int file_paths = 2131886080;

    }
}
