package com.dalmeria.halooglasi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
