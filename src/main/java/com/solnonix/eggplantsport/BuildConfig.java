package com.solnonix.eggplantsport;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
