package com.fendanex.core.engine

import android.content.Context
import com.fendanex.core.server.countryCodeOf
import com.fendanex.core.telemetry.detectNetworkType
import com.fendanex.data.model.ServerConfig
import textutil.describe

/**
 * Cold-start candidate chain built from the subscription's native-protocol
 * buckets. Buckets are ordered by the cached bucket priority hint when one
 * is available, otherwise by [LEGACY_BUCKET_ORDER].
 *
 * Telemetry: a `bucket_priority_applied` log line is emitted on every
 * [build] call, visible under tag `ColdStartChain`.
 */
object ColdStartChain {

    enum class Step {
        NATIVE_VLESS, NATIVE_HY2, NATIVE_SSH, NATIVE_ANYTLS, PROXYLESS_BOOTSTRAP
    }

    data class Candidate(
        val step: Step,
        val config: ServerConfig,
        val rationale: String,
    )

    /**
     * Number of nodes to pick from each bucket per round. Round 0 takes
     * nodes [0..N-1] of every bucket, round 1 moves to [N..2N-1], and so on
     * until every bucket is exhausted.
     */
    const val MAX_NODES_PER_BUCKET_ROUND = 2

    /**
     * Builds the candidate chain for cold start from [subscriptionConfigs],
     * dropping nodes listed in [excludeNodes] and ordering buckets by the
     * cached bucket priority for the current network.
     */
    fun build(
        context: Context,
        subscriptionConfigs: List<ServerConfig>,
        preferredCountry: String? = null,
        excludeNodes: Set<String> = emptySet(),
    ): List<Candidate> {
        val out = mutableListOf<Candidate>()
        val network = detectNetworkType(context)
        // A null result means no cached hint, and the legacy bucket order applies downstream.
        val bucketPriority = BucketPriorityCache.get(context, network)
        // Whether the cached priority was stored for the current network.
        val hintAuthoritative = BucketPriorityCache
            .isAuthoritativeFor(context, network)

        // out is empty before this, so out.size in the event below equals the native candidate
        // count.
        out += buildNativeCandidates(
            subscriptionConfigs = subscriptionConfigs,
            preferredCountry = preferredCountry,
            excludeNodes = excludeNodes,
            bucketPriority = bucketPriority,
        )
        android.util.Log.i(
            TAG,
            formatBucketPriorityEvent(
                bucketPriority = bucketPriority,
                preferredCountry = preferredCountry,
                nativeCandidateCount = out.size,
                network = network,
                hintAuthoritative = hintAuthoritative,
            ),
        )
        android.util.Log.i(
            TAG,
            "built chain with ${out.size} candidates: ${out.map { "${it.step}=${it.config.describe()}" }}",
        )
        return out
    }

    /**
     * Buckets the configs by protocol and interleaves the buckets
     * round-robin. Emits no telemetry.
     */
    private fun buildNativeCandidatesInternal(
        subscriptionConfigs: List<ServerConfig>,
        preferredCountry: String?,
        bucketPriority: List<String>? = null,
    ): List<Candidate> {
        val out = mutableListOf<Candidate>()
        // Stable-sort within each bucket so preferred-country nodes
        // queue first.
        val geoSort: (ServerConfig) -> Int = { cfg ->
            if (preferredCountry == null || countryCodeOf(cfg) == preferredCountry) 0 else 1
        }
        // Only the vless prefix ignores case, and hysteria also ignores case while hy2, ssh-tunnel
        // and anytls must be lowercase. Configs matching none of these prefixes never become
        // candidates.
        val vlessCfgs = subscriptionConfigs.filter { it.protocol.startsWith("vless", ignoreCase = true) }.sortedBy(geoSort)
        val hy2Cfgs = subscriptionConfigs.filter {
            it.protocol.startsWith("hy2") || it.protocol.startsWith("hysteria", ignoreCase = true)
        }.sortedBy(geoSort)
        val sshCfgs = subscriptionConfigs.filter { it.protocol.startsWith("ssh-tunnel") }.sortedBy(geoSort)
        val anytlsCfgs = subscriptionConfigs.filter { it.protocol.startsWith("anytls") }.sortedBy(geoSort)
        val countryNote = if (preferredCountry != null) " (preferred=$preferredCountry first)" else ""

        // Build plans with canonical bucket names, then order by the
        // effective bucket priority (server hint or legacy).
        val effectivePriority = bucketPriority ?: LEGACY_BUCKET_ORDER
        // Buckets absent from the priority list get Int.MAX_VALUE and sort last, keeping this
        // listed order among themselves because sortedBy is stable. With a duplicated token, only
        // its first position counts.
        val plans = listOf(
            BucketPlan("vless",     Step.NATIVE_VLESS,   vlessCfgs,   "vless"),
            BucketPlan("hysteria2", Step.NATIVE_HY2,     hy2Cfgs,     "hy2"),
            BucketPlan("anytls",    Step.NATIVE_ANYTLS,  anytlsCfgs,  "anytls"),
            BucketPlan("ssh-tunnel", Step.NATIVE_SSH,    sshCfgs,     "ssh"),
        ).sortedBy { plan ->
            effectivePriority.indexOfFirst { token ->
                tokenMatchesBucket(token, plan.canonical)
            }.let { if (it >= 0) it else Int.MAX_VALUE }
        }

        // Interleaved round-robin: round r takes
        // nodes[r*MAX_NODES_PER_BUCKET_ROUND .. r*MAX_NODES_PER_BUCKET_ROUND + MAX_NODES_PER_BUCKET_ROUND-1]
        // from each bucket that still has nodes left.
        val totalCount = plans.sumOf { it.configs.size }
        var round = 0
        // Each config matches at most one bucket prefix, and totalCount counts only bucketed
        // configs, so every round adds at least one node until all are placed; empty input skips
        // the loop. Example with two nodes per round: vless [a,b,c] and hy2 [d] give a,b,d, then
        // c.
        while (out.size < totalCount) {
            for (plan in plans) {
                val start = round * MAX_NODES_PER_BUCKET_ROUND
                // A bucket with no nodes left in this round is skipped, so shorter buckets drop
                // out while longer ones keep going.
                if (start >= plan.configs.size) continue
                val end = minOf(start + MAX_NODES_PER_BUCKET_ROUND, plan.configs.size)
                for (j in start until end) {
                    out += Candidate(plan.step, plan.configs[j],
                        "${plan.label} from subscription rank$countryNote")
                }
            }
            round++
        }

        return out
    }

    private fun tokenMatchesBucket(token: String, canonical: String): Boolean =
        ProtocolBuckets.matchesBucket(token, canonical)

    /** Bucket plan: canonical-name + Step + pre-filtered+sorted configs. */
    data class BucketPlan(
        val canonical: String,
        val step: Step,
        val configs: List<ServerConfig>,
        val label: String,
    )

    /** Fallback bucket order used when no priority hint is available. */
    internal val LEGACY_BUCKET_ORDER: List<String> =
        listOf("vless", "hysteria2", "anytls", "ssh-tunnel")

    /**
     * Drops configs whose `vpn-X-N` anchor (or whole server id) is in
     * [excludeNodes], unless that would empty the list, then builds the
     * native candidates.
     */
    internal fun buildNativeCandidates(
        subscriptionConfigs: List<ServerConfig>,
        preferredCountry: String? = null,
        excludeNodes: Set<String> = emptySet(),
        bucketPriority: List<String>? = null,
    ): List<Candidate> {
        // The anchor is the first whole-word `vpn-<alnum>-<digits>` match, e.g. "vpn-de-3" from
        // "x.vpn-de-3". A serverId with no match is compared whole.
        val excludeAnchorRegex = Regex("""\bvpn-[a-zA-Z0-9]+-\d+\b""")
        val filtered = if (excludeNodes.isEmpty()) subscriptionConfigs
        else subscriptionConfigs.filter { cfg ->
            val anchor = excludeAnchorRegex.find(cfg.serverId)?.value ?: cfg.serverId
            !excludeNodes.contains(anchor)
        }.let { f ->
            if (f.isEmpty()) {
                android.util.Log.w(
                    TAG,
                    "buildNativeCandidates: excludeNodes=$excludeNodes emptied subscription — ignoring filter",
                )
                // If the exclusions would remove every node, the unfiltered list is used, so a
                // non-empty subscription never yields an empty chain just because of excludeNodes.
                subscriptionConfigs
            } else f
        }
        return buildNativeCandidatesInternal(filtered, preferredCountry, bucketPriority)
    }

    /**
     * Formats the `bucket_priority_applied` log event. Always emits the same
     * field order so log-grep is reliable.
     */
    internal fun formatBucketPriorityEvent(
        bucketPriority: List<String>?,
        preferredCountry: String?,
        nativeCandidateCount: Int,
        network: String? = null,
        hintAuthoritative: Boolean = true,
    ): String {
        val source = when {
            // A null hint is checked first, so it always logs "legacy" whatever hintAuthoritative
            // says.
            bucketPriority == null -> "legacy"
            hintAuthoritative -> "server"
            else -> "server_other_network"  // cached for another network
        }
        val priorityForLog = bucketPriority ?: LEGACY_BUCKET_ORDER
        val networkLog = network ?: "unknown"
        // Fields are space-separated with no trailing space after the last one.
        return buildString {
            append("event=bucket_priority_applied ")
            append("hint_source=$source ")
            append("network=$networkLog ")
            append("hint=${priorityForLog.joinToString(",")} ")
            append("preferred_country=${preferredCountry ?: "null"} ")
            append("native_candidate_count=$nativeCandidateCount")
        }
    }

    private const val TAG = "ColdStartChain"
}
