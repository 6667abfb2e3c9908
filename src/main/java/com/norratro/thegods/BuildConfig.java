package com.norratro.thegods;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
