package app.update

/** Verdicts of the downloaded APK's signing-certificate check in [UpdateUiHelper]. */
object ApkVerifier {
    enum class CertCheck { OK, SKIPPED_DEV, MISMATCH_PRIMARY, MISMATCH_BACKEND }
}
