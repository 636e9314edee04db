package com.fendanex.data.api

/**
 * Composes the referral share text. Pure function over a pitch template and
 * the share URL, so it is testable without an Android context.
 */
object ReferralShareText {
    /** pitchTemplate is a format string that takes the share URL as its only argument. */
    fun build(pitchTemplate: String, shareUrl: String): String =
        String.format(pitchTemplate, shareUrl)
}
