package org.valtarex.loadingview;

public final class R {
    public static final class attr {
        public static final int lv_title = 0x7f0100d7; // 2130772183
        public static final int lv_loading = 0x7f0100d8; // 2130772184
        public static final int lv_color = 0x7f0100d9; // 2130772185
    }
    public static final class layout {
        public static final int loadingview_layout = 0x7f040033; // 2130968627
    }
    public static final class id {
        public static final int LoadingView_text = 0x7f0d009d; // 2131558557
    }
    public static final class styleable {
        public static final int LoadingView_lv_color = 2;
        public static final int LoadingView_lv_loading = 1;
        public static final int LoadingView_lv_title = 0;
        public static final int[] LoadingView = { 0x7f0100d7, 0x7f0100d8, 0x7f0100d9 };
    }
}
