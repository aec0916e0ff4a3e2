package com.ralverio.magiczither;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
