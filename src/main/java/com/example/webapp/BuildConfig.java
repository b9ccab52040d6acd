// Written by hand: Gradle generates this class; this is the debug build.
package com.example.webapp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
