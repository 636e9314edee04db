package com.fendanex.core.telemetry

import android.content.SharedPreferences

/**
 * User consent for crash reporting and telemetry.
 *
 * The choices are stored in the [PREFS_NAME] SharedPreferences, which the
 * caller passes in.
 */
object ConsentManager {

    /**
     * This file is also where CrashReporter keeps its last_report_ms timestamp, so the two share
     * one preferences file.
     */
    const val PREFS_NAME = "fendanex_consent"
    /**
     * shouldAskAboutCrashReports checks only whether this key exists, so storing false still
     * counts as a choice made.
     */
    const val KEY_CRASH_REPORTS_ENABLED = "crash_reports_enabled"
    const val KEY_TELEMETRY_ENABLED = "telemetry_enabled"

    /** Whether the user has consented to crash reporting. Default: false. */
    fun isCrashReportingEnabled(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_CRASH_REPORTS_ENABLED, false)

    /** Whether the user has consented to anonymous usage telemetry. Default: true. */
    fun isTelemetryEnabled(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_TELEMETRY_ENABLED, true)

    /**
     * commit() writes to disk before returning, unlike apply().
     */
    fun setCrashReportingEnabled(prefs: SharedPreferences, enabled: Boolean) {
        // Written synchronously.
        prefs.edit().putBoolean(KEY_CRASH_REPORTS_ENABLED, enabled).commit()
    }

    /** True while the user has not yet made a crash-report choice. */
    fun shouldAskAboutCrashReports(prefs: SharedPreferences): Boolean =
        !prefs.contains(KEY_CRASH_REPORTS_ENABLED)
}
