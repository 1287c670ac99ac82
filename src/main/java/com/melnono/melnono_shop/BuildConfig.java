package com.melnono.melnono_shop;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
