package com.fendanex.core.subscription

import com.fendanex.R
import java.util.Locale

/**
 * Pure-function resolver from (state, plan) tuples to UI
 * dialog content.
 *
 * Missing-paid vs missing-trial is derived from the plan name:
 *
 *  * empty / `trial` / `free` / `none` / `trial_free` → trial expired dialog.
 *  * any other plan → paid grace expired dialog.
 *
 * Grace-period valid cases return null (nothing to show).
 */
object SubGateDialogResolver {

    /**
     * Why the app is in a blocked state.
     */
    enum class Reason { TRIAL_EXPIRED, PAID_GRACE_EXPIRED, PAID_GRACE_VALID, UNKNOWN }

    /**
     * What the CTA at the bottom of the dialog does.
     */
    enum class PrimaryAction { TOP_UP, CHECK_PAYMENT, RETRY }

    data class DialogContent(
        val titleRes: Int,
        val messageRes: Int,
        val primaryCtaRes: Int,
        val primaryAction: PrimaryAction,
    )

    /**
     * Pure mapping from `(state, plan)` → reason.
     */
    fun resolveReason(state: SubscriptionStatusStore.State, plan: String?): Reason {
        /**
         * Any state not listed, such as ACTIVE or EXPIRING_SOON, becomes Reason.UNKNOWN and gets
         * the retry dialog.
         */
        return when (state) {
            SubscriptionStatusStore.State.EXPIRED,
            SubscriptionStatusStore.State.NO_SUBSCRIPTION -> {
                // Only the plan name separates these two reasons; a null plan yields
                // TRIAL_EXPIRED.
                if (isPaidPlan(plan)) Reason.PAID_GRACE_EXPIRED else Reason.TRIAL_EXPIRED
            }
            // Grace is still valid here, so dialogFor returns null and nothing is shown.
            SubscriptionStatusStore.State.GRACE_PERIOD -> Reason.PAID_GRACE_VALID
            else -> Reason.UNKNOWN
        }
    }

    /**
     * Dialog content for a derived reason. Returns null when no
     * dialog should be shown.
     */
    fun dialogFor(reason: Reason): DialogContent? = when (reason) {
        Reason.TRIAL_EXPIRED -> DialogContent(
            titleRes = R.string.sub_gate_trial_expired_title,
            messageRes = R.string.sub_gate_trial_expired_message,
            primaryCtaRes = R.string.sub_gate_trial_expired_cta,
            primaryAction = PrimaryAction.TOP_UP,
        )
        Reason.PAID_GRACE_EXPIRED -> DialogContent(
            titleRes = R.string.sub_gate_paid_grace_expired_title,
            messageRes = R.string.sub_gate_paid_grace_expired_message,
            primaryCtaRes = R.string.sub_gate_paid_grace_expired_cta,
            primaryAction = PrimaryAction.CHECK_PAYMENT,
        )
        // Callers must treat null as "show no dialog".
        Reason.PAID_GRACE_VALID -> null
        Reason.UNKNOWN -> DialogContent(
            titleRes = R.string.sub_gate_unknown_title,
            messageRes = R.string.sub_gate_unknown_message,
            primaryCtaRes = R.string.sub_gate_unknown_cta,
            primaryAction = PrimaryAction.RETRY,
        )
    }

    /** Convenience: resolve + map in one call. */
    fun dialogFor(state: SubscriptionStatusStore.State, plan: String?): DialogContent? =
        dialogFor(resolveReason(state, plan))

    private fun isPaidPlan(plan: String?): Boolean {
        // Null, blank and differently cased or padded names such as " Trial " all fold to one
        // form; Locale.ROOT keeps lowercasing independent of the device language.
        val normalised = plan?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalised.isEmpty()) return false
        // Every name outside this set counts as paid, so an unrecognised or new free-tier name
        // would get the paid-grace dialog.
        return normalised !in setOf("trial", "free", "none", "trial_free")
    }
}
