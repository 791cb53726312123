package com.ralvetia.android.apps.looksee.draw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
