package com.syvinia.craiinforma;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
