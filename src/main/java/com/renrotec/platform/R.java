package com.renrotec.platform;

public final class R {
    public static final class anim {
        public static final int videoactivity=0x7f040000;
    }
    public static final class id {
        public static final int surfaceview=0x7f070019;
    }
    public static final class layout {
        public static final int videoactivity=0x7f030007;
    }
}
