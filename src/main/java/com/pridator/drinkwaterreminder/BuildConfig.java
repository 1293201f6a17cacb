package com.pridator.drinkwaterreminder;

/**
 * Build settings of the app. A release build keeps DEBUG false.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
