package com.fendanex.core.bootstrap

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Queries every [BootstrapChannel] in parallel and returns the freshest
 * [SignedBundle] that passes verification. Every fetched bundle is checked
 * against its own canonical bytes via [SubscriptionSignatureVerifier], then
 * for freshness and the schema_version floor. Anything that fails is dropped.
 */
class BootstrapResolver(
  private val channels: List<BootstrapChannel>
) {

  companion object {
    private const val TAG = "BootstrapResolver"
    /** Per-channel fetch budget. */
    private const val PER_CHANNEL_TIMEOUT_MS = 5_000L
    /** Total resolve budget. */
    private const val OVERALL_TIMEOUT_MS = 15_000L

    /**
     * Once a first verified bundle has landed, keep listening this long for the
     * remaining channels so that the freshest of them wins. A straggler slower
     * than this is not awaited; the bundles already collected are used.
     */
    internal const val STRAGGLER_GRACE_MS = 400L

    /**
     * Staleness limits:
     *  - [MAX_AGE_MS] 24 h: maximum age of a bundle's issue time.
     *  - [MAX_SKEW_MS] 5 min: how far an issue time may lie in the future.
     *  - [MAX_SCHEMA_VERSION_FLOOR] 8: the highest value the on-device
     *    schema_version floor may be raised to. Envelopes above it are still
     *    accepted, but the floor stays capped.
     */
    const val MAX_AGE_MS: Long = 24L * 60L * 60L * 1000L
    const val MAX_SKEW_MS: Long = 5L * 60L * 1000L
    const val MAX_SCHEMA_VERSION_FLOOR: Long = 8

    /** On-device schema_version floor: monotonic max schema_version seen across
     *  accepted bundles, starts at 1. */
    private const val FLOOR_PREFS = "fendanex_bootstrap_floor"
    private const val KEY_SCHEMA_FLOOR = "schema_version_floor"

    /**
     * Freshness decision (age ceiling, future skew and signed expiry). Returns
     * null = fresh, or a short reject-reason string. Pure function of its params.
     *  - absent timestamp → reason
     *  - `ageMs > MAX_AGE_MS` → reason
     *  - `ageMs < -MAX_SKEW_MS` → reason (issued in the future beyond the skew)
     *  - `expiresMs != null && nowMs > expiresMs` → reason
     */
    internal fun freshnessRejection(nowMs: Long, issuedAtMs: Long?, expiresMs: Long?): String? {
      if (issuedAtMs == null) return "missing issued_at/iat"
      val ageMs = nowMs - issuedAtMs
      // Both bounds are strict. An age of exactly 24 h passes, and with nowMs == expiresMs the
      // bundle is still fresh.
      if (ageMs > MAX_AGE_MS) return "issued_at too old: ageMs=$ageMs"
      // Example: issued 6 min ahead gives ageMs = -360000 < -300000, so it is rejected. Issued 4
      // min ahead passes.
      if (ageMs < -MAX_SKEW_MS) return "issued_at in the future: ageMs=$ageMs"
      if (expiresMs != null && nowMs > expiresMs) {
        return "past signed expiry: overdueMs=${nowMs - expiresMs} ageMs=$ageMs"
      }
      return null
    }

    /** Monotonic schema_version floor check. Returns null = acceptable, or a
     *  reason if [envelopeVersion] is below [floor]. An absent version passes. */
    internal fun versionRejection(envelopeVersion: Long?, floor: Long): String? {
      if (envelopeVersion == null) return null
      // A version equal to the floor passes. Only a strictly lower one is a rollback.
      if (envelopeVersion < floor) {
        return "schema_version rollback: envelope=$envelopeVersion floor=$floor"
      }
      return null
    }

    /**
     * Issue time of a bundle body: `issued_at` (unix seconds) as epoch-millis,
     * falling back to the top-level `iat` value as read. `null` if neither is present.
     */
    internal fun extractIssuedAtMs(envelopeJson: String): Long? =
      extractNumberField(envelopeJson, "issued_at")?.let { it * 1000L }
        ?: extractNumberField(envelopeJson, "iat")

    /**
     * Read the number after the first `"<key>"` in a JSON body, either bare
     * (`"<key>":<digits>`) or quoted (`"<key>":"<digits>"`). Returns null if the key
     * or the colon after it is missing, or the value is not a parseable digit run.
     */
    internal fun extractNumberField(envelopeJson: String, key: String): Long? {
      // The key is matched with its quotes, so "iat" never matches inside "x_iat". Only the first
      // occurrence anywhere in the body counts, even one nested in an object or sitting inside a
      // string value.
      val needle = "\"$key\""
      val idx = envelopeJson.indexOf(needle)
      if (idx < 0) return null
      val colon = envelopeJson.indexOf(':', idx + needle.length)
      if (colon < 0) return null
      var i = colon + 1
      while (i < envelopeJson.length && envelopeJson[i].isWhitespace()) i++
      if (i >= envelopeJson.length) return null // truncated after the colon
      // Only one opening quote is skipped. The closing quote just ends the digit run.
      if (envelopeJson[i] == '"') i++ // unwrap a number written as a string
      var j = i
      // '-' is accepted anywhere in the run, so "12-3" fails toLongOrNull and gives null. A
      // decimal stops at the '.', so "1.9" reads as 1.
      while (j < envelopeJson.length && (envelopeJson[j].isDigit() || envelopeJson[j] == '-')) j++
      return envelopeJson.substring(i, j).toLongOrNull()
    }

    /**
     * Pure floor-raise decision: the value the floor should advance to given an
     * accepted [envelopeVersion], or null if nothing to raise. Raises to
     * `min(envelopeVersion, ceiling)` only when that is > [currentFloor].
     * A null/absent version never raises.
     */
    internal fun floorRaiseTo(envelopeVersion: Long?, currentFloor: Long, ceiling: Long): Long? {
      if (envelopeVersion == null) return null
      // Example: floor 3, version 12, ceiling 8 gives 8. Version 2 or 3 gives null, so the floor
      // never moves down.
      val raiseTo = minOf(envelopeVersion, ceiling)
      return if (raiseTo > currentFloor) raiseTo else null
    }
  }

  /** Persist [version] as the schema_version floor. */
  private fun raiseSchemaFloor(context: Context, version: Long) {
    // apply() updates the in-memory preferences at once, so the next schemaFloor read sees the new
    // value before the disk write finishes.
    context.applicationContext
      .getSharedPreferences(FLOOR_PREFS, Context.MODE_PRIVATE)
      .edit()
      .putLong(KEY_SCHEMA_FLOOR, version)
      .apply()
  }

  /** Current schema_version floor (default 1). */
  private fun schemaFloor(context: Context): Long =
    context.applicationContext
      .getSharedPreferences(FLOOR_PREFS, Context.MODE_PRIVATE)
      .getLong(KEY_SCHEMA_FLOOR, 1L)

  /**
   * Fetch ONE channel and run the bundle through [verifyBundle]. Returns the
   * verified [SignedBundle], or null if the channel threw, produced nothing, or
   * the bundle failed verification.
   */
  private suspend fun fetchAndVerify(context: Context, ch: BootstrapChannel): SignedBundle? = kotlin.runCatching {
    ch.tryFetch(PER_CHANNEL_TIMEOUT_MS)
  }.onFailure {
    Log.w(TAG, "channel ${ch.name} threw: ${it.message}")
  }.getOrNull().let { bundle ->
    if (bundle == null) {
      Log.w(TAG, "channel ${ch.name} produced nothing (no error, no bundle)")
      null
    } else if (!verifyBundle(context, bundle)) {
      Log.w(TAG, "channel ${ch.name} bundle failed verify")
      null
    } else {
      Log.i(TAG, "channel ${ch.name} produced verified bundle")
      bundle
    }
  }

  /**
   * Verify a bundle's signature, then its freshness and schema_version floor.
   * Returns true iff the bundle is acceptable; raises the stored floor when an
   * accepted bundle carries a higher (ceiling-capped) schema_version.
   */
  private fun verifyBundle(context: Context, bundle: SignedBundle): Boolean {
    // The signature covers the body with the signature field stripped. The fields below are still
    // read from the full canonicalJson.
    if (!SubscriptionSignatureVerifier.verify(
        context,
        SubscriptionSignatureVerifier.stripSignatureField(bundle.canonicalJson),
        bundle.sigB64,
        bundle.sourceChannel
      )
    ) return false
    // Freshness checks only run on a body whose signature has already been verified.
    // `expires` is in unix seconds.
    val issuedAtMs = extractIssuedAtMs(bundle.canonicalJson)
    val expiresMs = extractNumberField(bundle.canonicalJson, "expires")?.times(1000L)
    freshnessRejection(System.currentTimeMillis(), issuedAtMs, expiresMs)?.let { reason ->
      Log.w(TAG, "${bundle.sourceChannel} bundle rejected — $reason")
      return false
    }
    // A schema_version below the stored floor is a rollback and is rejected.
    val schemaVersion = extractNumberField(bundle.canonicalJson, "schema_version")
    // The floor is read per bundle. Channels verify in parallel, so a floor raised by one accepted
    // bundle applies to bundles verified after it.
    val floor = schemaFloor(context)
    versionRejection(schemaVersion, floor)?.let { reason ->
      Log.w(TAG, "${bundle.sourceChannel} bundle rejected — $reason")
      return false
    }
    if (schemaVersion != null && schemaVersion > MAX_SCHEMA_VERSION_FLOOR) {
      Log.w(
        TAG,
        "${bundle.sourceChannel} schema_version=$schemaVersion above ceiling $MAX_SCHEMA_VERSION_FLOOR — envelope accepted, floor capped"
      )
    }
    // Raise the floor on accept to min(schema_version, MAX_SCHEMA_VERSION_FLOOR).
    floorRaiseTo(schemaVersion, floor, MAX_SCHEMA_VERSION_FLOOR)?.let { raiseTo ->
      raiseSchemaFloor(context, raiseTo)
      Log.i(TAG, "${bundle.sourceChannel} schema_version floor raised $floor -> $raiseTo")
    }
    return true
  }

  /**
   * Run [fetchAndVerify] on every channel in parallel. Waits until either the first
   * non-null bundle arrives or every channel has finished; if channels are still
   * running then, waits at most [graceMs] more for them. Returns every non-null
   * bundle collected; unfinished channels are cancelled.
   */
  internal suspend fun collectWithGrace(
    channels: List<BootstrapChannel>,
    graceMs: Long,
    fetchAndVerify: suspend (BootstrapChannel) -> SignedBundle?
  ): List<SignedBundle> {
    if (channels.isEmpty()) return emptyList()
    val collected = ArrayList<SignedBundle>()
    val remaining = AtomicInteger(channels.size)
    val gate = CompletableDeferred<Unit>()
    // The SupervisorJob replaces the caller's Job, so one failed channel does not cancel its
    // siblings. The finally block cancels whatever is still running.
    val scope = CoroutineScope(coroutineContext + SupervisorJob())
    try {
      val jobs = channels.map { ch ->
        scope.async {
          val bundle = fetchAndVerify(ch)
          if (bundle != null) {
            // async bodies may run on several threads at once, so every access to the list is
            // synchronized.
            synchronized(collected) { collected.add(bundle) }
            // complete() is a no-op once the gate is already done, so later bundles and channels
            // can call it freely.
            gate.complete(Unit)
          }
          // This is decremented after the add, so when the last channel finishes, its bundle is
          // already in the list.
          if (remaining.decrementAndGet() == 0) gate.complete(Unit)
        }
      }
      gate.await()
      // A value of 0 means every channel has finished, so there is nothing to wait for and no
      // grace delay is added.
      if (remaining.get() > 0) {
        // A timeout here is not an error. The bundles collected so far are returned and the
        // stragglers are cancelled in finally.
        withTimeoutOrNull(graceMs) { jobs.awaitAll() }
      }
      return synchronized(collected) { collected.toList() }
    } finally {
      scope.cancel()
    }
  }

  /**
   * Pick the freshest of the collected bundles by [extractIssuedAtMs]. A bundle
   * without an extractable time sorts lowest (`Long.MIN_VALUE`) but is never
   * excluded; on a tie the earliest-collected bundle wins. Null only for an
   * empty list.
   */
  internal fun pickFreshest(bundles: List<SignedBundle>): SignedBundle? {
    // Replace on a strictly-greater freshness (`<`), never `<=`, so a later
    // equal-freshness bundle can't displace an earlier one.
    var pick: SignedBundle? = bundles.firstOrNull() ?: return null
    // pick is a nullable var, so let is used even though it is non-null here.
    var pickFreshness = pick?.let { extractIssuedAtMs(it.canonicalJson) } ?: Long.MIN_VALUE
    for (b in bundles.drop(1)) {
      val freshness = extractIssuedAtMs(b.canonicalJson) ?: Long.MIN_VALUE
      // Values are compared exactly as extractIssuedAtMs returns them, including an unscaled iat.
      if (pickFreshness < freshness) {
        pick = b
        pickFreshness = freshness
      }
    }
    return pick
  }

  /**
   * Resolve a bootstrap bundle. Returns the freshest verified [SignedBundle], or
   * null if no channel produced one or the overall budget ran out.
   */
  suspend fun resolve(context: Context): SignedBundle? {
    // If 15 s pass before collectWithGrace returns, the result is null. This holds even if the
    // grace wait had already begun.
    return withTimeoutOrNull(OVERALL_TIMEOUT_MS) {
      val collected = collectWithGrace(channels, STRAGGLER_GRACE_MS) { ch ->
        fetchAndVerify(context, ch)
      }
      val bundle = pickFreshest(collected)
      // The log is only written when there was a real choice between bundles.
      if (bundle != null && collected.size > 1) {
        Log.i(
          TAG,
          "collected ${collected.size} verified bundles " +
            "(${collected.joinToString(",") { b -> b.sourceChannel }}) — freshest wins: ${bundle.sourceChannel}"
        )
      }
      bundle
    }
  }
}
