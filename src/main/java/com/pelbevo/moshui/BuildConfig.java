package com.pelbevo.moshui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
