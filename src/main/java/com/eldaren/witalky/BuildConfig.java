package com.eldaren.witalky;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
