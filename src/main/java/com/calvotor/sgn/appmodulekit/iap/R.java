package com.calvotor.sgn.appmodulekit.iap;

public final class R {
    public final static class string {
        public static final int app_name = 2131361792;
    }
}
