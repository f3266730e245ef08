package com.example.kamehamehapodcast;

public final class R {

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int nav_black = 0x7f0502ef;
        public static int purple_200 = 0x7f0502fb;
        public static int purple_500 = 0x7f0502fc;
        public static int purple_700 = 0x7f0502fd;
        public static int statusbar_303030 = 0x7f050304; 
        public static int teal_200 = 0x7f05030b;
        public static int teal_700 = 0x7f05030c;
        public static int white = 0x7f050311;
        
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_notification = 0x7f07009a;
        public static int ic_download = 0x7f07009b;
        public static int ic_download_outline = 0x7f07009c;
        public static int ic_sort = 0x7f07009d;
        public static int podcast_cover = 0x7f07009e;
        
        private drawable() {}
    }
    public static final class id {
        public static int textView = 0x7f0801a8;
        
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0f001c;
        
        private string() {}
    }
    public static final class style {
        public static int Theme_CheersFrasier = 0x7f10022a;
        
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
        
        private xml() {}
    }
    private R() {}
}
