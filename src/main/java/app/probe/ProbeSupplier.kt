/*
 * Acts as a factory keyed by an integer kind: each invoke call evaluates the matching branch anew
 * and returns its result as Any?, so callers must cast. Some kinds yield clock readings, today's
 * date, fresh Gson instances or Unit. Kind 4 reports whether libbox's CommandServer exposes two
 * extra methods. Kinds 1 and 3 build OkHttp clients. Any unlisted kind, including negative ones,
 * falls through to TransportModulePoller's download client.
 */
package app.probe

import app.dns.DnsConfig
import app.tunnel.PatchedMethods
import com.fendanex.core.water.TransportModulePoller
import network.TaggingInterceptor
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.time.LocalDate
import java.util.concurrent.TimeUnit

internal class ProbeSupplier(
    private val kind: Int,
) : () -> Any? {
    override operator fun invoke(): Any? =
        when (kind) {
            8 -> com.google.gson.Gson()
            7 -> System.currentTimeMillis()

            6 -> Unit

            // Returns PatchedMethods only when both pauseAndroid() and wakeAndroid(int) resolve;
            // any failure leaves patched null, so the branch yields null.
            4 -> {
                var patched: PatchedMethods? = null

                try {
                    val pause = Class.forName("io.nekohasekai.libbox.CommandServer").getMethod("pauseAndroid")
                    val wake =
                        Class.forName("io.nekohasekai.libbox.CommandServer").getMethod(
                            "wakeAndroid",
                            Integer.TYPE,
                        )

                    android.util.Log.i(
                        "LibboxWarmTun",
                        "patched libbox detected: ${pause.name} / ${wake.name}",
                    )
                    patched = PatchedMethods(pause, wake)
                } catch (e: NoSuchMethodException) {
                    // A missing method is an expected case and is logged at info level.
                    android.util.Log.i(
                        "LibboxWarmTun",
                        "patched libbox NOT present — falling back to Noop semantics",
                    )
                } catch (t: Throwable) {
                    // Anything else, such as the class being absent, is logged as a warning but
                    // handled the same way.
                    android.util.Log.w(
                        "LibboxWarmTun",
                        "patched libbox probe failed (treating as unpatched)",
                        t,
                    )
                }

                patched
            }

            0 -> System.nanoTime()

            5 -> System.currentTimeMillis()

            9 -> com.google.gson.Gson()

            3 -> {
                // Each call builds a new client with its own connection pool; connect may take 15
                // seconds, a read 60 and a write up to 300.
                OkHttpClient
                    .Builder()
                    .addInterceptor(TaggingInterceptor(1373720641))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .build()
            }

            2 -> LocalDate.now()

            1 -> {
                val pinner =
                    CertificatePinner
                        .Builder()
                        .apply {
                            // Every (pattern, pin) pair is added, so a pattern with three pins
                            // accepts a chain matching any one of them.
                            for ((pattern, pins) in DnsConfig.pins) {
                                for (pin in pins) {
                                    add(pattern, pin)
                                }
                            }
                        }.build()

                // Bootstrap addresses are resolved before any DoH resolver exists; an unresolvable
                // entry makes InetAddress.getByName throw UnknownHostException and aborts the
                // whole branch.
                val bootstrap = DnsConfig.bootstrapHosts.map { InetAddress.getByName(it) }.toTypedArray()
                // One pinned client with 4-second limits on every phase is shared by all resolvers
                // below, so they share its connection pool and event listener factory.
                val bootstrapClient =
                    OkHttpClient
                        .Builder()
                        .addInterceptor(TaggingInterceptor(1373720609))
                        .connectTimeout(4, TimeUnit.SECONDS)
                        .readTimeout(4, TimeUnit.SECONDS)
                        .callTimeout(4, TimeUnit.SECONDS)
                        .writeTimeout(4, TimeUnit.SECONDS)
                        .certificatePinner(pinner)
                        .eventListenerFactory(DnsConfig.eventListener)
                        .build()

                // Returns one DnsOverHttps per DnsConfig.dohHosts entry, in the same order; an
                // empty host list yields an empty list, and toHttpUrl throws on a malformed URL.
                DnsConfig.dohHosts.map { host ->
                    val resolver =
                        DnsOverHttps
                            .Builder()
                            .client(bootstrapClient)
                            .url(host.toHttpUrl())
                            .bootstrapDnsHosts(*bootstrap)
                            .build()
                    resolver
                }
            }

            else -> {
                TransportModulePoller.buildDownloadClient()
            }
        }
}
