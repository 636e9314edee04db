package com.fendanex;

/** Build-time switches the code reads (the Android Gradle build would generate this class). */
public final class BuildConfig {
    /** A hostile-apps list without an Ed25519 signature is refused. */
    public static final boolean HOSTILE_APPS_REQUIRE_SIGNATURE = true;

    private BuildConfig() {}
}
