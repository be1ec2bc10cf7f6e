package com.zalvadex.stresslocatorhrv;

public final class R {
    public static final class string {
        public static final int app_name = 2131624024;

        private string()
        {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;

        private mipmap()
        {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131034156;
        public static final int colorPrimary = 2131034157;
        public static final int colorPrimaryDark = 2131034158;

        private color()
        {
        }
    }

    private R()
    {
    }
}
