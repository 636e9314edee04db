package com.fendanex;

/** Build-time switches the code reads (the Android Gradle build would generate this class). */
public final class BuildConfig {
    /** A hostile-apps list without an Ed25519 signature is refused. */
    public static final boolean HOSTILE_APPS_REQUIRE_SIGNATURE = true;

    /** Accepted APK signing-certificate SHA-256 values (CSV); empty in a dev/debug build. */
    public static final String APK_SIGNING_CERT_SHA256 = "";

    private BuildConfig() {}
}
