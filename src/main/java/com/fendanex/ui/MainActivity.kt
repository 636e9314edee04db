/*
 * Drives the main VPN screen. It binds the layout by hand, sends users without a token to
 * WelcomeActivity, schedules background workers, and then mirrors shared flows (connection state,
 * mode rebinding, failover, subscription, device status, retries) into the status text, connect
 * button, mode selector, server label and one shared banner. Taps go through startConnectFlow,
 * which runs the device-slot and subscription gates before VPN consent and startVpn; taps while
 * connected call stopVpn. The banner is owned for a fixed time by showBannerFor through bannerJob,
 * and updateBanner only picks the highest-priority message when no timed banner is running. Auth
 * deep links and tile or notification connect requests are handled both on creation and on each
 * new intent.
 */
package com.fendanex.ui

import com.fendanex.R
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.impulse.ForegroundAppDetector
import com.fendanex.core.impulse.HostileAppsRefresher
import com.fendanex.core.impulse.ImpulseVpnController
import com.fendanex.core.impulse.PermissionRevokeNotifier
import com.fendanex.core.server.ServerSelector
import com.fendanex.core.subscription.SubGateDialogResolver
import com.fendanex.core.subscription.SubscriptionCheckWorker
import com.fendanex.core.subscription.SubscriptionStatusStore
import app.ui.tasks.SubscriptionStatusCollector
import kotlin.jvm.internal.Ref
import com.fendanex.core.subscription.subscriptionStripWarranted
import com.fendanex.core.traffic.TrafficReportWorker
import com.fendanex.core.update.UpdateCheckWorker
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.api.DeviceStatusStore
import com.fendanex.data.api.authSessionIsLive
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import databinding.MainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import app.ui.tasks.BrowserUtils
import app.ui.tasks.DialogFactory
import app.ui.tasks.lastErrorReasonCoroutine
import app.ui.tasks.DeviceRegistrar
import app.ui.tasks.MainMenuClickListener
import app.ui.tasks.serverRefreshTask
import app.ui.tasks.startVpnAction
import viewmodel.ModeChangedEvent
import vpn.viewmodel.VpnViewModel

/**
 * Single screen that owns all connection UI; every view update here reads shared singletons
 * (VpnSharedState, BypassAppsStorage, SubscriptionStatusStore, DeviceManager) at call time rather
 * than keeping its own copy, so methods can be called in any order and still converge on current
 * values.
 */
class MainActivity : AppCompatActivity() {

    val viewModel: VpnViewModel by viewModels()
    /**
     * Assigned once in onCreate; any method touching binding before that throws, so collectors are
     * only started after the bind succeeds.
     */
    lateinit var binding: MainBinding

    /**
     * Uptime anchor on the elapsedRealtime clock; 0 means no current connected session. Set on the
     * first CONNECTED after a reset and cleared on DISCONNECTED and ERROR.
     */
    var connectedSinceMillis: Long = 0L
    /**
     * Ticker coroutine that rewrites the status text each second while CONNECTING; it runs
     * together with connectingStartedAt, and both are reset by cancelConnectingTimer.
     */
    var connectingJob: Job? = null
    var connectingStartedAt: Long = 0L
    /**
     * While this job is active, updateBanner returns early, so a timed banner from showBannerFor
     * cannot be replaced by the priority banner until its delay has passed.
     */
    var bannerJob: Job? = null
    /**
     * Pending reconnect or rebind coroutine; it is cancelled before a new one starts so rapid mode
     * changes never run two rebinds at once, and stopVpn cancels it.
     */
    var rebindJob: Job? = null
    /**
     * Read and cleared in onResume: when true and usage access is now granted, it is reset to
     * false and enableImpulseMode runs once.
     */
    @Volatile
    var awaitingPermission: Boolean = false
    /**
     * Recomputed only by refreshSubscriptionGate; startConnectFlow uses it to show the
     * subscription dialog instead of connecting, and updateConnectButtonAlpha uses it to dim the
     * button.
     */
    @Volatile
    var subscriptionBlocked: Boolean = false  // cached GateVerdict.BLOCKED — drives connect-button dim
    /**
     * stopVpn cancels and clears this job before disconnecting.
     */
    var stopTimerJob: Job? = null
    /**
     * Mirror of VpnSharedState.retriesLeft, kept here so showRetryCountdown in the companion can
     * read it from the activity instance.
     */
    @Volatile
    var retriesLeft = 5
    /**
     * Single delayed updateBanner at the end of the launch grace window; the null check in
     * onResume keeps it to at most one per activity instance.
     */
    var graceJob: Job? = null
    /**
     * Held so showDeviceRevokedDialog can skip a second copy while one is on screen; the dialog's
     * secondary action resets it to null.
     */
    @Volatile
    var deviceRevokedDialog: Dialog? = null
    /**
     * Monotonic creation time; GRACE_MS windows in updateBanner and onResume are measured from
     * here, so wall-clock changes do not affect them.
     */
    val createdAtMillis: Long = SystemClock.elapsedRealtime()
    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * result API requires. Only RESULT_OK continues to startVpn; a declined or cancelled consent
     * leaves the state untouched.
     */
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpn()
        }
    }

    /**
     * Maps one ConnectionState onto the status text, connect button, orb, glow and uptime anchor,
     * then refreshes the mode controls. It is driven by the connectionState collector, so it runs
     * for every emitted state, including repeats.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun applyConnectionState(state: ConnectionState) {
        // While a mode-change rebind is in progress, transient states are ignored so the
        // screen doesn't flicker; only a terminal outcome (CONNECTED / PAUSED / ERROR)
        // goes through and clears the flag.
        if (VpnSharedState.modeRebinding.value) {
            when (state) {
                ConnectionState.CONNECTED, ConnectionState.PAUSED, ConnectionState.ERROR ->
                    VpnSharedState.modeRebinding.value = false
                ConnectionState.CONNECTING, ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED ->
                    return // hold the current screen; no flicker
            }
        }

        // PAUSED counts as connected for visibility: the orb stays up and the connect button keeps
        // its space but is hidden.
        val isConnected = state == ConnectionState.CONNECTED || state == ConnectionState.PAUSED

        // Connected orb — visible only while connected
        binding.connectedOrb.visibility = if (isConnected) View.VISIBLE else View.GONE

        // Connect button — hidden (but keeps its space) while connected
        binding.connectButton.visibility = if (isConnected) View.INVISIBLE else View.VISIBLE

        // Disable taps in transition states (CONNECTING/DISCONNECTING)
        val isTransition = state == ConnectionState.CONNECTING || state == ConnectionState.DISCONNECTING
        binding.connectButton.isClickable = !isTransition
        binding.connectedOrb.isClickable = !isTransition

        when (state) {
            ConnectionState.DISCONNECTED -> {
                binding.statusText.text = getString(R.string.status_ready)
                binding.statusText.setTextColor(getColor(R.color.white))
                binding.connectedGlow.visibility = View.GONE
                cancelConnectingTimer()
            }
            ConnectionState.ERROR -> {
                // The label is derived from VpnSharedState.lastErrorReason.
                val reason = VpnSharedState.lastErrorReason.value
                // Any reason not listed, including null when no reason has been recorded, falls to
                // the mode-unavailable label.
                val label = when (reason) {
                    ErrorReason.RETRYING -> getString(R.string.error_retrying)
                    ErrorReason.COOLDOWN -> getString(R.string.error_cooldown)
                    ErrorReason.RETRIES_EXHAUSTED -> getString(R.string.error_exhausted)
                    ErrorReason.DEVICE_REVOKED -> getString(R.string.error_revoked)
                    ErrorReason.NO_INTERNET -> getString(R.string.error_internet_lost)
                    ErrorReason.MAINTENANCE -> getString(R.string.error_tech_works_start)
                    ErrorReason.INVALID_KEY -> getString(R.string.error_wrong_key)
                    ErrorReason.CONNECT_FAILED -> getString(R.string.error_connect_failed)
                    else -> getString(R.string.error_mode_unavailable)
                }
                binding.statusText.text = label
                binding.statusText.setTextColor(getColor(R.color.error))
                binding.connectedGlow.visibility = View.GONE
                // Forces the button back to visible and tappable so the user can retry straight
                // from the error screen.
                binding.connectButton.visibility = View.VISIBLE
                binding.connectButton.isClickable = true
                binding.connectedOrb.isClickable = true
                connectedSinceMillis = 0L
                cancelConnectingTimer()
            }
            ConnectionState.CONNECTED -> {
                binding.statusText.text = getString(R.string.status_connected)
                binding.statusText.setTextColor(getColor(R.color.light_green))
                binding.connectedGlow.visibility = View.VISIBLE
                // Only stamps when the anchor is 0, so a CONNECTED → PAUSED → CONNECTED sequence
                // keeps the original start time; PAUSED itself never touches the anchor.
                if (connectedSinceMillis == 0L) connectedSinceMillis = SystemClock.elapsedRealtime()
                cancelConnectingTimer()
            }
            ConnectionState.PAUSED -> {
                binding.statusText.text = getString(R.string.status_connected)
                binding.statusText.setTextColor(getColor(R.color.status_paused))
                binding.connectedGlow.visibility = View.VISIBLE
                cancelConnectingTimer()
            }
            ConnectionState.CONNECTING -> {
                binding.statusText.text = getString(R.string.status_connecting)
                binding.statusText.setTextColor(getColor(R.color.status_connecting))
                // Cancel any prior timer and start fresh
                connectingJob?.cancel()
                connectingStartedAt = SystemClock.elapsedRealtime()
                // Example: CONNECTING arrives at time T; the first tick at T+1 s shows 1, then 2,
                // and so on, because integer division floors the milliseconds. Before the first
                // tick the plain connecting text stays. A repeated CONNECTING cancels and restarts
                // from zero, and every other state ends the ticker through cancelConnectingTimer.
                connectingJob = lifecycleScope.launch {
                    while (isActive) {
                        delay(1000L)
                        val elapsedSeconds = (SystemClock.elapsedRealtime() - connectingStartedAt) / 1000L
                        binding.statusText.text = getString(R.string.status_connecting_elapsed, elapsedSeconds)
                    }
                }
            }

            ConnectionState.DISCONNECTING -> {
                // DISCONNECTING shows the offline text and stops the ticker, but leaves the glow
                // as it was.
                binding.statusText.text = getString(R.string.status_offline)
                binding.statusText.setTextColor(getColor(R.color.gray_light))
                cancelConnectingTimer()
            }
        }

        // Reset uptime counter on disconnect/error
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.ERROR) {
            connectedSinceMillis = 0L
        }

        // Runs last so the mode controls follow the state just applied; they are visible only
        // while connected, paused or rebinding.
        updateModeUi()
    }

    /**
     * Order matters here: the screen is bound and shown, the deep link and tile request are
     * handled, and only then can welcome routing finish the activity; the workers, listeners and
     * collectors are set up only for users who stay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BrowserUtils.disableScreenshots(this)

        // Inflated without a parent; the root is attached later by setContentView.
        val rootView = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Records the id of the last lookup, so when the bind block bails out the exception can
        // name the view that was absent.
        var missingId = 0
        fun <T : View> findView(id: Int): T? {
            missingId = id
            return ViewBindings.findChildViewById<T>(rootView, id)
        }
        // Each lookup either yields a view or returns null from the whole block, which then throws
        // with the missing resource name. Lookups whose result is not kept still fail the bind if
        // that view is absent from the layout.
        binding = run bind@{
            val connectButton = findView<FrameLayout>(R.id.connect_button) ?: return@bind null
            findView<MaterialButton>(R.id.btn_primary) ?: return@bind null
            val bannerAction = findView<TextView>(R.id.banner_action) ?: return@bind null
            val economyButton = findView<TextView>(R.id.btn_economy) ?: return@bind null
            val stealthButton = findView<TextView>(R.id.btn_stealth) ?: return@bind null
            val settingsButton = findView<ImageView>(R.id.btn_settings) ?: return@bind null
            findView<Guideline>(R.id.guideline_start) ?: return@bind null
            findView<Guideline>(R.id.guideline_end) ?: return@bind null
            val bannerContainer = findView<LinearLayout>(R.id.banner_container) ?: return@bind null
            val connectedOrb = findView<ImageView>(R.id.connected_orb) ?: return@bind null
            val connectedGlow = findView<ImageView>(R.id.connected_glow) ?: return@bind null
            val bypassAppsRow = findView<LinearLayout>(R.id.bypass_apps_row) ?: return@bind null
            val profileRow = findView<LinearLayout>(R.id.profile_row) ?: return@bind null
            findView<LinearLayout>(R.id.mode_row) ?: return@bind null
            val modeSelector = findView<LinearLayout>(R.id.mode_selector) ?: return@bind null
            findView<Guideline>(R.id.guideline_top) ?: return@bind null
            findView<Guideline>(R.id.guideline_center) ?: return@bind null
            findView<ImageView>(R.id.splash_logo) ?: return@bind null
            val splashOverlay = findView<ConstraintLayout>(R.id.splash_overlay) ?: return@bind null
            findView<MaterialSwitch>(R.id.secondary_switch) ?: return@bind null
            val impulseSwitch = findView<MaterialSwitch>(R.id.impulse_switch) ?: return@bind null
            findView<TextView>(R.id.app_title) ?: return@bind null
            findView<TextView>(R.id.app_subtitle) ?: return@bind null
            val bannerText = findView<TextView>(R.id.banner_text) ?: return@bind null
            val modeInfo = findView<TextView>(R.id.mode_info) ?: return@bind null
            val modeTitle = findView<TextView>(R.id.mode_title) ?: return@bind null
            findView<TextView>(R.id.mode_label) ?: return@bind null
            val modeAvailability = findView<TextView>(R.id.mode_availability) ?: return@bind null
            val serverLabel = findView<TextView>(R.id.server_label) ?: return@bind null
            findView<TextView>(R.id.server_caption) ?: return@bind null
            val statusText = findView<TextView>(R.id.status_text) ?: return@bind null
            val serverCountries = findView<TextView>(R.id.server_countries) ?: return@bind null
            // Arguments are positional and must stay in the order the MainBinding constructor
            // declares them.
            MainBinding(
                rootView as ConstraintLayout, connectButton, bannerAction, economyButton, stealthButton,
                settingsButton, bannerContainer, connectedOrb, connectedGlow, bypassAppsRow, profileRow,
                modeSelector, splashOverlay, impulseSwitch, bannerText, modeInfo, modeTitle,
                modeAvailability, serverLabel, statusText, serverCountries,
            )
        } ?: throw NullPointerException("Missing required view with ID: ".plus(rootView.resources.getResourceName(missingId)))
        setContentView(binding.root)
        // Handled before the token check below, so a token stored from an auth link is already in
        // place when hasToken is consulted.
        handleAuthDeepLink(intent)

        // A pending connect request from the Quick Settings tile is handled before the
        // welcome routing below can finish the activity.
        handleTileIntent(intent)

        // First-launch routing: no token yet → WelcomeActivity. If the auth storage is
        // unreadable, the main screen stays up for this launch and no re-login is offered.
        val storageAvailable = AuthManager.isStorageAvailable(this)
        // finish() plus return means nothing after this point runs for users routed to welcome: no
        // workers are scheduled and no collectors start.
        if (AuthManager.shouldRouteToWelcome(storageAvailable, AuthManager.hasToken(this))) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            return
        }
        if (!storageAvailable) {
            Log.w(TAG, "auth storage unreadable this launch — staying on main, NOT offering re-login")
        }

        // Initialised before any collector or tap can reach connect or disconnect calls on the
        // coordinator.
        ProtocolCoordinator.init(this)

        // Android 13+ requires an explicit POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Requested on every creation at API 33 and above; the grant result is not examined in
            // this class.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // Keeps a periodic refresh scheduled and also runs one immediately on the IO dispatcher so
        // creation is not blocked.
        HostileAppsRefresher.schedulePeriodicRefresh(this)
        lifecycleScope.launch(Dispatchers.IO) {
            HostileAppsRefresher.refreshNow(this@MainActivity)
        }

        // Periodic update check and traffic report, every 6 hours on any network.
        val updateConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Repeats every 6 hours once a network is connected, starting 1 minute after enqueue. KEEP
        // leaves an existing schedule with the same unique name in place, so recreating the
        // activity does not reset the period.
        val updateRequest = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 6L, TimeUnit.HOURS)
            .setConstraints(updateConstraints)
            .setInitialDelay(1L, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("stels_update_check", ExistingPeriodicWorkPolicy.KEEP, updateRequest)
        SubscriptionCheckWorker.schedule(this)
        val trafficConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Same schedule and KEEP policy as the update check, under its own unique name so the two
        // never replace each other.
        val trafficRequest = PeriodicWorkRequest.Builder(TrafficReportWorker::class.java, 6L, TimeUnit.HOURS)
            .setConstraints(trafficConstraints)
            .setInitialDelay(1L, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("stels_traffic_report", ExistingPeriodicWorkPolicy.KEEP, trafficRequest)
        lifecycleScope.launch {
            // Re-evaluates the banner on each auth change so an expired session surfaces the
            // token-expired banner, which has top priority.
            AuthManager.authState.collect { updateBanner() }
        }

        // Initialize UI
        binding.serverCountries.text = getString(R.string.server_countries)

        // Button listeners
        val connectClick = View.OnClickListener { startConnectFlow() }
        // The button and the orb share one listener; startConnectFlow decides from the current
        // state whether a tap connects or disconnects.
        binding.connectButton.setOnClickListener(connectClick)
        binding.connectedOrb.setOnClickListener(connectClick)
        binding.serverCountries.setOnClickListener {
            CountryPickerSheet().show(supportFragmentManager, "country_picker")
        }
        binding.settingsButton.setOnClickListener {
            ExcludedCountriesSheet().show(supportFragmentManager, "excluded_countries")
        }
        binding.stealthButton.setOnClickListener { setBypassMode(BypassAppsStorage.ModeType.STEALTH) }
        binding.economyButton.setOnClickListener { setBypassMode(BypassAppsStorage.ModeType.ECONOMY) }
        binding.bypassAppsRow.setOnClickListener(MainMenuClickListener(this, 6))
        // Shows the stored selection at once, then refreshes after serverRefreshTask on IO; the
        // label update switches back to Main because it touches views.
        updateServerLabel()
        lifecycleScope.launch(Dispatchers.IO) {
            serverRefreshTask()
            withContext(Dispatchers.Main) { updateServerLabel() }
        }
        binding.profileRow.setOnClickListener {
            ProfileSheetFragment().show(supportFragmentManager, "profile")
        }

        // Starts the controller only when the bypass is enabled and usage access is granted; the
        // switch below reflects the stored flag regardless of permission.
        if (BypassAppsStorage.isImpulseEnabled(this) && ForegroundAppDetector.hasPermission(this)) {
            ImpulseVpnController.start(this)
        }
        binding.impulseSwitch.isChecked = BypassAppsStorage.isImpulseEnabled(this)
        updateModeUi()
        // These collectors run in lifecycleScope, so they live until the activity is destroyed and
        // keep updating views while it is in the background.
        lifecycleScope.launch {
            VpnSharedState.connectionState.collect { applyConnectionState(it) }
        }
        lifecycleScope.launch {
            // Rebinding shows the mode controls even before CONNECTED arrives, so the controls are
            // refreshed on every change of the flag.
            VpnSharedState.modeRebinding.collect { updateModeUi() }
        }
        lifecycleScope.launch {
            VpnSharedState.crossCountryFailover.collect { updateServerLabel() }
        }

        SubscriptionStatusStore.cached(applicationContext)
        refreshSubscriptionGate()
        lifecycleScope.launch {
            // Two collectors share the subscription flow: this one recomputes the gate, the next
            // hands each value to SubscriptionStatusCollector with a fresh holder.
            SubscriptionStatusStore.flow.collect { refreshSubscriptionGate() }
        }
        lifecycleScope.launch {
            SubscriptionStatusStore.flow.collect(SubscriptionStatusCollector(this@MainActivity, Ref.ObjectRef()))
        }
        lifecycleScope.launch {
            lastErrorReasonCoroutine(this@MainActivity)
        }
        lifecycleScope.launch {
            // Only positive counts show the countdown banner; a value of 0 updates the mirror
            // field but shows nothing.
            VpnSharedState.retriesLeft.collect { left ->
                retriesLeft = left
                if (left > 0) showRetryCountdown(this@MainActivity)
            }
        }
        lifecycleScope.launch {
            DeviceStatusStore.status.collect { updateConnectButtonAlpha() }
        }
        lifecycleScope.launch {
            // A country change refreshes the label and shows a 1.5-second confirmation banner with
            // the localized country name.
            ServerSelector.selectedCountryChanges.collect { countryCode ->
                updateServerLabel()
                showCountryChanged(countryCode)
            }
        }
        lifecycleScope.launch {
            viewModel.events.collect { event ->
                if (event is ModeChangedEvent) updateModeUi()
            }
        }
        lifecycleScope.launch {
            ImpulseVpnController.state.collect { updateBanner() }
        }

        // Hide the splash overlay after 1 second
        val splash = binding.splashOverlay
        // After 1000 ms the overlay fades over 500 ms and is then set to GONE, so it is gone
        // roughly 1.5 s after creation and stops intercepting touches.
        splash.postDelayed({
            splash.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction { splash.visibility = View.GONE }
                .start()
        }, 1000L)

        // A null or blank model name falls back to the literal "Android".
        val deviceName = Build.MODEL?.takeIf { !it.isBlank() } ?: "Android"
        lifecycleScope.launch {
            DeviceRegistrar(this@MainActivity, deviceName).register()
        }
    }

    /**
     * setIntent stores the new intent so later reads of intent, including the extra stripping in
     * handleTileIntent, work on this delivery rather than the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAuthDeepLink(intent)
        handleTileIntent(intent)
    }

    /**
     * Re-reads everything that can change while the screen was away: usage-access permission, the
     * banner, the subscription gate, the view model state and a pending device revocation.
     */
    override fun onResume() {
        super.onResume()
        updateModeUi()

        // Once USAGE_STATS is granted again, clear the stealth-disabled-by-permission-revoke
        // flag. Stealth itself is not re-enabled automatically.
        run {
            val disabledByRevoke = BypassAppsStorage.isStealthDisabledByPermissionRevoke(this)
            val hasPermission = ForegroundAppDetector.hasPermission(this)
            if (disabledByRevoke && hasPermission) {
                BypassAppsStorage.clearStealthDisabledByPermissionRevoke(this)
                PermissionRevokeNotifier.cancel(this)
                Log.i(TAG, "USAGE_STATS re-granted — flag cleared, Stealth stays off until user re-enables")
            }
        }

        updateBanner()

        // Example: resumed 20 s after creation, remaining is 40 s, so the banner is recomputed at
        // the 60 s mark, when the trial-welcome branch stops matching. Resumed after 70 s,
        // remaining is negative and no job is started.
        if (graceJob == null) {
            val remaining = GRACE_MS - (SystemClock.elapsedRealtime() - createdAtMillis)
            if (remaining > 0L) {
                graceJob = lifecycleScope.launch {
                    delay(remaining)
                    updateBanner()
                }
            }
        }

        // Completes a pending enable once the user has granted usage access; the flag is cleared
        // first so a second resume does not repeat it.
        if (awaitingPermission && ForegroundAppDetector.hasPermission(this)) {
            awaitingPermission = false
            enableImpulseMode()
        }

        // Re-sync the subscription gate with the cached status.
        SubscriptionStatusStore.cached(applicationContext)
        // Applies the cached verdict at once, then again after a network refresh, so the button
        // reflects stored data without waiting on the network.
        refreshSubscriptionGate()
        lifecycleScope.launch {
            SubscriptionStatusStore.refresh(applicationContext)
            refreshSubscriptionGate()
        }

        // Reflect the current storage values in the view model's state.
        val modeType = BypassAppsStorage.getModeType(this)
        val hasPermissionNow = ForegroundAppDetector.hasPermission(this)
        val disabledByRevokeNow = BypassAppsStorage.isStealthDisabledByPermissionRevoke(this)
        val selectedCountry = ServerSelector.getSelectedCountry(this)
        // Pushes storage values into the view model in one update, so observers see the four
        // fields change together.
        viewModel.state.update {
            it.copy(
                modeType = modeType,
                hasUsagePermission = hasPermissionNow,
                stealthDisabledByPermissionRevoke = disabledByRevokeNow,
                selectedCountry = selectedCountry,
            )
        }

        // The error-reason flow only emits on change, so a revoked device is surfaced here too.
        if (VpnSharedState.lastErrorReason.value == ErrorReason.DEVICE_REVOKED) {
            showDeviceRevokedDialog()
        }
    }

    /**
     * Runs a connect request carried by a tile or notification extra. Example: extra set and state
     * ERROR connects; extra set and state CONNECTED only logs; no extra does nothing.
     */
    fun handleTileIntent(intent: Intent?) {
        if (intent == null) return
        val isFromTile = intent.getBooleanExtra("com.fendanex.tile.FROM_TILE", false) ||
            intent.getBooleanExtra("com.fendanex.notification.CONNECT_REQUEST", false)
        // Both off states (DISCONNECTED and ERROR) are connectable.
        val state = VpnSharedState.connectionState.value
        val canConnect = isFromTile && (state == ConnectionState.DISCONNECTED || state == ConnectionState.ERROR)
        // Extras are stripped and the intent stored back, so a recreated activity reading the same
        // intent does not connect a second time.
        if (isFromTile) {
            intent.removeExtra("com.fendanex.tile.FROM_TILE")
            intent.removeExtra("com.fendanex.notification.CONNECT_REQUEST")
            setIntent(intent)
        }
        when {
            !isFromTile -> return
            !canConnect -> {
                Log.i(TAG, "tile connect ignored — state=$state is not an off state")
                return
            }
        }
        Log.i(TAG, "tile connect requested — running the same gates as the Connect button")
        // startConnectFlow(), not requestVpnPermission(): the subscription and
        // device-slot gates must apply here too.
        startConnectFlow()
    }

    /**
     * The Connect-button decision tree, shared by the connect button and the
     * Quick Settings tile so both run the same device-slot and subscription gates.
     */
    fun startConnectFlow() {
        when (VpnSharedState.connectionState.value) {
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> if (DeviceManager.isSlotDenied(this)) {
                val deviceName = Build.MODEL?.takeIf { !it.isBlank() } ?: "Android"
                lifecycleScope.launch {
                    DeviceManager.registerDevice(this@MainActivity, deviceName)
                    updateConnectButtonAlpha()
                    if (!DeviceManager.isSlotDenied(this@MainActivity)) {
                        requestVpnPermission()
                    }
                }
            } else if (subscriptionBlocked) {
                // Subscription gate: show the dialog matching the cached status.
                val cached = SubscriptionStatusStore.cached(applicationContext)
                // Falls back to a fixed payment link when nothing is cached or the cache has no
                // checkout URL.
                val upgradeUrl = cached?.checkoutUrl ?: "https://vpnapp.example/pay"
                // The resolver may return null for a state it has no dialog for; then nothing is
                // shown and no connection starts.
                val content = SubGateDialogResolver.dialogFor(
                    cached?.state ?: SubscriptionStatusStore.State.UNKNOWN,
                    cached?.plan,
                ) ?: return
                DialogFactory.showDialog(
                    this,
                    getString(content.titleRes),
                    getString(content.messageRes),
                    getString(content.primaryCtaRes),
                    { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl))) },
                    getString(R.string.action_close),
                    null,
                )
            } else {
                requestVpnPermission()
            }
            ConnectionState.CONNECTED, ConnectionState.PAUSED -> stopVpn()
            else -> Unit // CONNECTING / DISCONNECTING — not a connect gesture
        }
    }

    /**
     * Fast reconnect: disconnect then reconnect with current mode settings.
     */
    fun reconnectVpn() {
        // Sets modeRebinding before disconnecting so applyConnectionState swallows the transient
        // DISCONNECTED and CONNECTING states; after 300 ms the same start action used by startVpn
        // runs again.
        rebindJob?.cancel()
        VpnSharedState.modeRebinding.value = true
        ProtocolCoordinator.disconnect(true)
        rebindJob = lifecycleScope.launch {
            delay(300L)
            startVpnAction(this@MainActivity)
        }
    }

    /**
     * Example: subscription allowed and slot granted gives full opacity; either gate failing gives
     * 0.4. Refreshed from the subscription gate and from device status changes.
     */
    fun updateConnectButtonAlpha() {
        // Dim when the subscription verdict is BLOCKED or the device slot was denied.
        binding.connectButton.alpha =
            if (subscriptionBlocked || DeviceManager.isSlotDenied(this)) 0.4f else 1f
    }

    /**
     * Recompute subscriptionBlocked from the cached status, then refresh the
     * connect button and the banner.
     */
    fun refreshSubscriptionGate() {
        subscriptionBlocked = SubscriptionStatusStore
            .bringUpVerdict(this) == SubscriptionStatusStore.GateVerdict.BLOCKED
        updateConnectButtonAlpha()
        updateBanner()
    }

    /**
     * VpnService.prepare returns null when consent is already held, so the VPN starts directly;
     * otherwise the system consent screen opens and the launcher's callback resumes the flow.
     */
    fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            startVpn()
        }
    }

    /**
     * Stores the chosen mode and turns the bypass on, then updates the view model, the mode UI, a
     * banner and, if a tunnel is up, rebinds it so the new mode takes effect.
     */
    fun setBypassMode(mode: BypassAppsStorage.ModeType) {
        // Read before the write so the change check further down compares against the old stored
        // mode.
        val current = BypassAppsStorage.getModeType(this)
        BypassAppsStorage.setModeType(this, mode)
        // Tapping Stealth / Economy also turns the bypass on.
        BypassAppsStorage.setImpulseEnabled(this, true)
        BypassAppsStorage.setUserStealthPreference(this, true)
        if (ForegroundAppDetector.hasPermission(this)) {
            ImpulseVpnController.start(this)
        }
        // The view model's copy can differ from storage, so the change event is decided against it
        // separately from the storage comparison.
        val previousUiMode = viewModel.state.value.modeType
        viewModel.state.update { it.copy(modeType = mode) }
        if (mode != previousUiMode) {
            viewModel.events.tryEmit(ModeChangedEvent(mode))
        }
        updateModeUi()
        // Nothing else happens when the tapped mode is already stored: no banner and no rebind.
        if (mode != current) {
            if (ForegroundAppDetector.hasPermission(this)) {
                val bypassNameRes = when (mode) {
                    BypassAppsStorage.ModeType.STEALTH -> R.string.bypass_stealth
                    BypassAppsStorage.ModeType.ECONOMY -> R.string.bypass_economy
                }
                val banner = styledMessage(getString(bypassNameRes))
                // Shows the mode name for 1.5 s; while it is up, updateBanner calls are ignored.
                showBannerFor(banner, 1500L)
            } else {
                // Without the permission no switch banner is shown; the banner
                // logic decides what to display instead.
                updateBanner()
            }
            // While connected, rebind silently through the cached candidates for the
            // new mode; without cached candidates fall back to a visible reconnect.
            if (VpnSharedState.connectionState.value == ConnectionState.CONNECTED || VpnSharedState.connectionState.value == ConnectionState.PAUSED) {
                val cachedConfigs = AIProtocolEngine.cachedConfigs
                if (!cachedConfigs.isNullOrEmpty()) {
                    val userCountry = ServerSelector.getSelectedCountry(this)
                    // Prefers the full candidate list and falls back to the per-mode cache, which
                    // the check above guarantees is non-empty.
                    val allConfigs = AIProtocolEngine.cachedConfigsAll ?: cachedConfigs
                    Log.i(TAG, "rebindForModeChange: silent rebind via ${allConfigs.size} cached candidates (preferredCountry=$userCountry)")
                    rebindJob?.cancel()
                    // Same ordering as reconnectVpn: the flag goes up before the disconnect so the
                    // screen holds until CONNECTED, PAUSED or ERROR arrives.
                    VpnSharedState.modeRebinding.value = true
                    ProtocolCoordinator.disconnect(true)
                    rebindJob = lifecycleScope.launch {
                        ProtocolCoordinator.rebind(this@MainActivity, allConfigs, userCountry)
                    }
                } else {
                    Log.w(TAG, "rebindForModeChange: no cached configs, falling back to visible reconnect")
                    // Visible fallback: stop fully, wait 500 ms, then go through consent and
                    // startVpn again.
                    stopVpn()
                    lifecycleScope.launch {
                        delay(500L)
                        requestVpnPermission()
                    }
                }
            }
        }
    }

    /**
     * Shows the device-revoked dialog unless the activity is finishing or the
     * dialog is already showing. The message depends on whether the device was
     * evicted (LRU) or declined.
     */
    fun showDeviceRevokedDialog() {
        if (isFinishing) return
        if (deviceRevokedDialog?.isShowing == true) return
        val reason = DeviceStatusStore.freshReason(this)
        val message = when (reason) {
            DeviceStatusStore.Reason.LRU_EVICTED -> getString(R.string.device_revoked_lru_message)
            else -> getString(R.string.device_revoked_declined_message)
        }
        deviceRevokedDialog = DialogFactory.showDialog(
            this,
            getString(R.string.device_revoked_title),
            message,
            getString(R.string.device_revoked_primary),
            { startConnectFlow() },
            getString(R.string.device_revoked_hint),
            { deviceRevokedDialog = null },
        )
    }

    /**
     * Shows a message that stays until replaced, optionally with one action. Text width is 190 dp
     * with a button and 280 dp without, scaled by density: at density 3 that is 570 px versus 840
     * px. Any running timed banner is cancelled first so its fade-out cannot hide this one.
     */
    fun showBanner(message: String, buttonText: String?, action: (() -> Unit)?) {
        bannerJob?.cancel()
        val spanned = styledMessage(message)
        binding.bannerText.text = spanned
        val maxWidthPx = if (buttonText != null) 190 * resources.displayMetrics.density else 280 * resources.displayMetrics.density
        binding.bannerText.maxWidth = maxWidthPx.toInt()
        if (buttonText != null) {
            binding.bannerAction.text = buttonText
            binding.bannerAction.visibility = View.VISIBLE
            binding.bannerAction.setOnClickListener { action?.invoke() }
        } else {
            binding.bannerAction.visibility = View.GONE
        }

        // Fades in over 200 ms only when the container was hidden; an already visible banner just
        // swaps its text at full opacity.
        binding.bannerContainer.animate().cancel()
        if (binding.bannerContainer.visibility != View.VISIBLE) {
            binding.bannerContainer.visibility = View.VISIBLE
            binding.bannerContainer.alpha = 0f
            binding.bannerContainer.animate().alpha(1f).setDuration(200).start()
        } else {
            binding.bannerContainer.alpha = 1f
        }
    }

    fun showCountryChanged(countryCode: String) {
        val name = ServerSelector.getLocalizedCountry(this, countryCode)
        val msg = getString(R.string.country_changed_format, name)
        showBannerFor(styledMessage(msg), 1500L)
    }

    /**
     * Starts the connection in a coroutine, then handles the stealth preference. A null preference
     * means none was ever stored, so the bypass is turned on; true starts the controller only with
     * usage access; false leaves it off.
     */
    fun startVpn() {
        Log.i(TAG, "Starting VPN")
        lifecycleScope.launch {
            startVpnAction(this@MainActivity)
        }

        val stealthPref = BypassAppsStorage.getUserStealthPreference(this)
        when (stealthPref) {
            null -> {
                // No stored preference yet — turn the bypass on.
                enableImpulseMode()
            }
            true -> {
                // User wants Stealth: start the controller if the permission is granted.
                if (ForegroundAppDetector.hasPermission(this)) {
                    ImpulseVpnController.start(this)
                }
            }
            false -> {
                // User explicitly opted out.
                Log.i(TAG, "User opted out of Stealth — not starting controller")
            }
        }
    }

    /**
     * Zeroing the start time with the job keeps a stale start from being used if a later tick were
     * to run.
     */
    fun cancelConnectingTimer() {
        connectingJob?.cancel()
        connectingJob = null
        connectingStartedAt = 0L
    }

    /**
     * Clears any rebind first so applyConnectionState does not hold the screen waiting for a
     * terminal state and the DISCONNECTED state shows normally; then the controller stops and the
     * tunnel disconnects.
     */
    fun stopVpn() {
        Log.i(TAG, "Stopping VPN")
        rebindJob?.cancel()
        rebindJob = null
        if (VpnSharedState.modeRebinding.value) VpnSharedState.modeRebinding.value = false
        stopTimerJob?.cancel()
        stopTimerJob = null
        ImpulseVpnController.stop(this)
        ProtocolCoordinator.disconnect()
    }

    /**
     * Chooses one message for the shared banner by priority: expired token, last trial hour, trial
     * welcome in the first GRACE_MS, subscription strip, degraded storage while connected, reduced
     * mode while connected without usage access, else hide. It yields entirely while a timed
     * banner is running.
     */
    fun updateBanner() {
        if (bannerJob?.isActive == true) return

        val hasPerm = ForegroundAppDetector.hasPermission(this)
        val sub = SubscriptionStatusStore.cached(applicationContext)
        // True only during the first 60 s after creation, measured on the monotonic clock.
        val freshLaunch = (SystemClock.elapsedRealtime() - createdAtMillis) < GRACE_MS
        // Plan is compared to TRIAL ignoring case, and only ACTIVE or EXPIRING_SOON count as a
        // running trial.
        val isTrialActive = sub != null && "TRIAL".equals(sub.plan, ignoreCase = true)
                && (
                sub.state == SubscriptionStatusStore.State.ACTIVE
                        || sub.state == SubscriptionStatusStore.State.EXPIRING_SOON
                )
        val isConnected = VpnSharedState.connectionState.value == ConnectionState.CONNECTED || VpnSharedState.connectionState.value == ConnectionState.PAUSED
        val isStrip = sub != null &&
                subscriptionStripWarranted(sub.plan, sub.state)
        // A null hoursRemaining gives false. Example: 0.5 hours left makes this true, 1.5 hours
        // makes it false.
        val is1HourLeft = isTrialActive && sub?.hoursRemaining?.let { it <= 1.0 } == true

        val showTokenExpiredBar = AuthManager.authState.value is AuthManager.AuthState.Expired

        // Branches are checked in priority order; the first match wins.
        when {
            showTokenExpiredBar -> {
                showBanner(
                    getString(R.string.token_expired_banner_text),
                    getString(R.string.loading_attempt_to_connect),
                    { startActivity(Intent(this, WelcomeActivity::class.java)) },
                )
            }

            // Trial, last hour.
            is1HourLeft -> {
                // A null or blank checkout URL falls back to the fixed payment link.
                val payUrl = sub!!.checkoutUrl.takeUnless { it.isNullOrBlank() } ?: "https://vpnapp.example/pay"
                showBanner(
                    getString(R.string.trial_ends_less_than_hour),
                    getString(R.string.upgrade_prompt),
                    { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))) },
                )
            }

            // Trial, shortly after launch.
            isTrialActive && freshLaunch -> {
                showBanner(
                    getString(R.string.trial_welcome_header),
                    getString(R.string.trial_tap_to_pay_cta),
                    {
                        // Dismissing only hides the banner; it comes back on the next updateBanner
                        // call while the trial welcome still applies.
                        binding.bannerContainer.visibility = View.INVISIBLE
                        binding.bannerAction.visibility = View.GONE
                    },
                )
            }

            // Subscription strip.
            isStrip -> {
                var bannerText: String
                if (sub!!.state == SubscriptionStatusStore.State.EXPIRING_SOON) {
                    // toInt truncates: 5.7 hours shows 5 hours, while 0.9 becomes 0 and shows the
                    // less-than-an-hour text.
                    val hrs = sub.hoursRemaining?.toInt()
                    if (hrs != null && hrs >= 1) {
                        bannerText = getString(R.string.trial_ends_in_X_hours, hrs)
                    } else {
                        bannerText = getString(R.string.trial_ends_less_than_hour)
                    }
                } else {
                    bannerText = getString(R.string.subscription_expired)
                }

                val payUrl = sub.checkoutUrl.takeUnless { it.isNullOrBlank() } ?: "https://vpnapp.example/pay"
                // NO_SUBSCRIPTION gets the upsell label, every other strip state the upgrade
                // label; both open the same payment URL.
                val upgradeLabel = if (sub.state == SubscriptionStatusStore.State.NO_SUBSCRIPTION) {
                    getString(R.string.sub_upsell_cta)
                } else {
                    getString(R.string.upgrade_prompt)
                }
                showBanner(bannerText, upgradeLabel, { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))) })
            }

            // Checked only while connected or paused, so a degraded store does not show a banner
            // on the idle screen.
            isConnected && BypassAppsStorage.isStorageDegraded(this) -> {
                showBanner(getString(R.string.storage_degraded_banner), null, null)
            }

            // Connected without the usage-access permission: reduced mode.
            !hasPerm && isConnected -> {
                val stealthMode = BypassAppsStorage.getModeType(this)
                showBanner(
                    when (stealthMode) {
                        BypassAppsStorage.ModeType.STEALTH -> getString(R.string.reduced_mode_stealth)
                        BypassAppsStorage.ModeType.ECONOMY -> getString(R.string.reduced_mode_economy)
                    },
                    null,
                    null,
                )
            }

            // Nothing to show: hide the banner.
            else -> {
                // INVISIBLE rather than GONE keeps the banner's layout space, so the views around
                // it do not move when it hides.
                bannerJob?.cancel()
                binding.bannerContainer.animate().cancel()
                binding.bannerContainer.visibility = View.INVISIBLE
                binding.bannerContainer.alpha = 0f
                binding.bannerAction.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the mode controls only during an active or rebinding tunnel, sets the availability
     * line from usage access, and highlights the selected mode button.
     */
    fun updateModeUi() {
        val hasPerm = ForegroundAppDetector.hasPermission(this)
        val mode = BypassAppsStorage.getModeType(this)

        // Mode controls are shown only while connected, paused or rebinding.
        val inActiveTunnel = VpnSharedState.connectionState.value == ConnectionState.CONNECTED ||
            VpnSharedState.connectionState.value == ConnectionState.PAUSED ||
            VpnSharedState.modeRebinding.value

        // Only modeTitle's visibility is compared because all four views are always set together,
        // so it stands for the group and avoids redundant writes.
        if (binding.modeTitle.visibility != (if (inActiveTunnel) View.VISIBLE else View.GONE)) {
            val visibility = if (inActiveTunnel) View.VISIBLE else View.GONE
            binding.modeTitle.visibility = visibility
            binding.modeInfo.visibility = visibility
            binding.modeSelector.visibility = visibility
            binding.bypassAppsRow.visibility = visibility
        }

        binding.modeAvailability.text = getString(
            if (hasPerm) R.string.available_mode_line else R.string.mode_reduced_detection_denied_short,
        )

        // Any mode other than STEALTH is drawn as ECONOMY.
        if (mode == BypassAppsStorage.ModeType.STEALTH) {
            binding.modeTitle.text = getString(R.string.mode_stealth_active)
            binding.modeInfo.text = getString(R.string.mode_stealth_info)
            binding.stealthButton.setBackgroundResource(R.drawable.bg_mode_selector_selected)
            binding.stealthButton.setTextColor(getColor(R.color.white))
            binding.economyButton.setBackgroundResource(android.R.color.transparent)
            binding.economyButton.setTextColor(getColor(R.color.gray_light))
        } else {
            binding.modeTitle.text = getString(R.string.mode_economy_active)
            binding.modeInfo.text = getString(R.string.mode_economy_info)
            binding.economyButton.setBackgroundResource(R.drawable.bg_mode_selector_selected)
            binding.economyButton.setTextColor(getColor(R.color.white))
            binding.stealthButton.setBackgroundResource(android.R.color.transparent)
            binding.stealthButton.setTextColor(getColor(R.color.gray_light))
        }
    }

    /**
     * Three cases: no stored country shows the automatic label; an active failover to a different
     * country shows the country actually in use; otherwise the stored selection is shown. Example:
     * preferred X, actual Y shows Y's flag and name.
     */
    fun updateServerLabel() {
        val failover = VpnSharedState.crossCountryFailover.value
        val userCode = ServerSelector.getSelectedCountry(this)
        val labelText = when {
            userCode == null -> getString(R.string.server_auto)
            failover != null && failover.actual != failover.preferred -> {
                // Failover is active: show the country actually in use.
                val actualName = ServerSelector.getLocalizedCountry(this, failover.actual)
                // The flag falls back to an empty string when the actual country is not in the UI
                // list, leaving a leading space before the name.
                val flag = ServerSelector.getCountriesForUi().find { it.countryCode == failover.actual }?.flag ?: ""
                "$flag $actualName"
            }
            else -> {
                val selected = ServerSelector.getSelected(this)
                val name = ServerSelector.getLocalizedCountry(this, selected.countryCode)
                "${selected.flag} $name"
            }
        }
        binding.serverLabel.text = labelText
    }

    /**
     * Example: "Hello" becomes "• Hello", length 7; the span over [0,1) colours the bullet with
     * the error colour and [1,7) colours the rest white.
     */
    fun styledMessage(message: String): SpannableStringBuilder {
        val text = " $message"
        val builder = SpannableStringBuilder()
        builder.append("•")

        // Leading marker in the error colour
        builder.setSpan(
            ForegroundColorSpan(getColor(R.color.error)),
            0,
            1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The message itself in white
        val start = builder.length
        builder.append(text)
        builder.setSpan(
            ForegroundColorSpan(getColor(R.color.white)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return builder
    }

    /**
     * Set impulse ON + persist, start the controller and refresh the UI.
     */
    fun enableImpulseMode() {
        BypassAppsStorage.setImpulseEnabled(this, true)
        BypassAppsStorage.setUserStealthPreference(this, true)
        ImpulseVpnController.start(this)
        binding.impulseSwitch.isChecked = true
        updateModeUi()
    }

    /**
     * Shows a message without an action for a fixed time: it fades in over 200 ms, then after
     * durationMillis fades out over 200 ms and becomes INVISIBLE. Width is always 280 dp. The job
     * stays active for the delay, which is what makes updateBanner yield.
     */
    fun showBannerFor(message: SpannableStringBuilder, durationMillis: Long) {
        bannerJob?.cancel()
        binding.bannerText.text = message
        val maxWidth = 280 * resources.displayMetrics.density
        binding.bannerText.maxWidth = maxWidth.toInt()
        binding.bannerAction.visibility = View.GONE
        binding.bannerContainer.visibility = View.VISIBLE
        binding.bannerContainer.animate().cancel()
        binding.bannerContainer.alpha = 0f
        binding.bannerContainer.animate().alpha(1f).setDuration(200).start()
        bannerJob = lifecycleScope.launch {
            delay(durationMillis)
            binding.bannerContainer.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction { binding.bannerContainer.visibility = View.INVISIBLE }
                .start()
        }
    }

    /**
     * Accepts only https links to an allowed host with the exact path /auth; a trailing slash or
     * any other path is ignored. Tokens are read from the query or the fragment, shape-checked,
     * and then stored.
     */
    fun handleAuthDeepLink(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        val scheme = data.scheme ?: return
        val host = data.host ?: return
        val pathSeg = data.path ?: return

        // Only https links to an allowed host and the /auth path are accepted.
        if (scheme != "https") return
        if (host !in ALLOWED_AUTH_HOSTS) return
        if (pathSeg != "/auth") return

        // Session-fixation guard: an inbound auth link is dropped while a session is already live.
        if (authSessionIsLive(
                AuthManager.authState.value, AuthManager.hasToken(this)
            )
        ) {
            Log.w(TAG, "AUTH_DEEPLINK_REJECT — inbound auth while already authenticated (session-fixation guard)")
            return
        }

        // Tokens may also arrive in the URL fragment.
        val frag = runCatching {
            data.fragment?.let { fragment ->
                val parsed = Uri.parse("?$fragment")
                listOf("access", "refresh", "token").mapNotNull { key ->
                    parsed.getQueryParameter(key)?.takeIf { !it.isBlank() }?.let { key to it }
                }.toMap()
            }
        }.getOrNull() ?: emptyMap()

        // Query parameters win over fragment values; the access token falls back to token, and
        // with neither present the link is ignored.
        val access = data.getQueryParameter("access")?.takeIf { !it.isBlank() } ?: frag["access"]
        val refresh = data.getQueryParameter("refresh")?.takeIf { !it.isBlank() } ?: frag["refresh"]
        val token = data.getQueryParameter("token")?.takeIf { !it.isBlank() } ?: frag["token"]
        val accessToken = access ?: token ?: return

        // Reject malformed or expired tokens before they reach the store.
        if (!isTokenLive(accessToken)) {
            Log.w(TAG, "AUTH_DEEPLINK_REJECT — malformed access token")
            return
        }
        // A refresh token is optional, but if present it must pass the same shape and expiry check
        // as the access token.
        if (refresh != null && !isTokenLive(refresh)) {
            Log.w(TAG, "AUTH_DEEPLINK_REJECT — malformed refresh token")
            return
        }

        // With a refresh token both expiries are stored as a pair; otherwise only the access token
        // is stored. Failures log only the exception class name, so no token text reaches the log.
        runCatching {
            if (refresh != null) {
                val accessExpiry = tokenExpiryMillis(accessToken)
                val refreshExpiry = tokenExpiryMillis(refresh)
                AuthManager.setTokenPair(this, accessToken, accessExpiry, refresh, refreshExpiry)
                Log.i(TAG, "AUTH_DEEPLINK_OK (pair)")
            } else {
                AuthManager.setToken(this, accessToken)
                Log.i(TAG, "AUTH_DEEPLINK_OK (legacy single-token)")
            }
        }.onFailure { Log.w(TAG, "AUTH_DEEPLINK_FAIL: ${it.javaClass.simpleName}") }
    }

    companion object {
        private const val TAG = "MainActivity"

        /** Hosts accepted for auth deep links. */
        val ALLOWED_AUTH_HOSTS: Set<String> = setOf("api.vpnapp.example", "vpnapp.example")

        /**
         * The banner runs for 4.5 s and takes the retry count twice as format arguments.
         */
        fun showRetryCountdown(activity: MainActivity) {
            val msg = activity.getString(R.string.error_retrying_with_attempt, activity.retriesLeft, activity.retriesLeft)
            activity.showBannerFor(activity.styledMessage(msg), 4500L)
        }

        /**
         * Sanity-check a candidate JWT for SHAPE only — 3 dot-separated parts,
         * URL-safe base64 on the payload, `exp` claim present and not more than
         * 5 minutes in the past. Used for both the access and the refresh token.
         */
        fun isTokenLive(token: String): Boolean {
            val parts = token.split('.')
            if (parts.size != 3) return false
            return runCatching {
                // The payload segment is decoded as URL-safe base64 without padding or line wraps;
                // invalid input throws and the surrounding runCatching turns that into false.
                val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                val exp = JSONObject(String(payload, Charsets.UTF_8)).optLong("exp", 0L)
                // exp is in seconds. Example: exp 200 s in the past still passes because 300 s of
                // slack remain; 400 s in the past fails. A missing or zero exp fails.
                exp > 0L && exp + 300 > System.currentTimeMillis() / 1000
            }.getOrDefault(false)
        }

        /**
         * Extract the `exp` claim (in milliseconds) from [token]. Returns 0
         * when the payload is opaque or has no `exp`.
         */
        fun tokenExpiryMillis(token: String): Long {
            val parts = token.split('.')
            if (parts.size != 3) return 0L
            return runCatching {
                val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                val exp = JSONObject(String(payload, Charsets.UTF_8)).optLong("exp", 0L)
                // Converts seconds to milliseconds: exp 1000 gives 1,000,000. Missing exp, a wrong
                // part count or a decode failure all give 0.
                if (exp > 0L) exp * 1000L else 0L
            }.getOrDefault(0L)
        }

        /**
         * Length of the launch window in milliseconds, used for the trial-welcome banner and the
         * delayed banner refresh scheduled in onResume.
         */
        private const val GRACE_MS = 60_000L
    }
}
