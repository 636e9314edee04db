/*
 * Builds the settings screen from the activity_settings layout and wires each row and button to a
 * click or toggle handler that receives this activity and an integer selector. onCreate binds
 * every view by position into SettingsBinding and renders the rows once. onResume runs each time
 * the screen returns to the foreground: it shows the cached subscription snapshot at once, then
 * starts coroutines in lifecycleScope that refresh traffic, status, servers and referral data.
 * refreshTraffic and refreshServers put their views into a loading state before they launch the
 * fetch, so old content does not stay on screen while new data arrives. Both toggle rows read the
 * same private preferences file, and binding must be set in onCreate before any other method
 * touches a view.
 */
package com.fendanex.ui

import com.fendanex.R
import decoy.LambdaDispatcher
import databinding.SettingsBinding
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewbinding.ViewBindings
import app.ui.tasks.BrowserUtils
import app.ui.tasks.fetchAccountIdCoroutine
import app.ui.tasks.fetchReferralSummaryCoroutine
import app.ui.tasks.loadDevicesCoroutine
import app.ui.tasks.SettingsClickHandler
import app.ui.tasks.SettingsClickListener
import app.ui.tasks.SettingsStatusRefresher
import app.ui.tasks.SettingsToggleHandler
import app.ui.tasks.TrafficUsageUpdater
import app.update.UpdateDialogHelper
import widgets.SettingsRowBinding
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.core.telemetry.ConsentManager
import com.fendanex.data.api.AuthManager
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Every other method dereferences it, so a call before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SettingsBinding

    companion object {
        @JvmStatic
        fun setupRow(
            row: SettingsRowBinding,
            title: String,
            subtitle: String?,
            onClick: (View) -> Unit,
        ) {
            row.title.text = title
            // A null subtitle and a given subtitle are the only two cases. Either way the
            // visibility is set explicitly, so a reused row never keeps a stale state.
            if (subtitle != null) {
                row.subtitle.text = subtitle
                row.subtitle.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so the row collapses to the title height.
                row.subtitle.visibility = View.GONE
            }
            // The wrapper passes the clicked view on, which lets the View parameter of onClick
            // receive the row root.
            row.root.setOnClickListener { onClick(it) }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrowserUtils.disableScreenshots(this)
        // The layout is inflated with no parent and not attached, then cast to LinearLayout. If
        // the layout's root is any other view type, the cast throws ClassCastException here.
        val layoutRoot = layoutInflater.inflate(R.layout.activity_settings, null, false)
        // The arguments are positional, so their order must match the SettingsBinding
        // constructor's parameter order. Each missing view ID fails fast with a
        // NullPointerException that names the resource, instead of failing later on first use.
        binding = SettingsBinding(
            layoutRoot as LinearLayout,
            ViewBindings.findChildViewById<MaterialButton>(layoutRoot, R.id.btnPlanDetails) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.btnPlanDetails)),
            ViewBindings.findChildViewById<MaterialButton>(layoutRoot, R.id.btnManageSubscription) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.btnManageSubscription)),
            ViewBindings.findChildViewById<ImageButton>(layoutRoot, R.id.btnBack) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.btnBack)),
            ViewBindings.findChildViewById<MaterialButton>(layoutRoot, R.id.btnBuyNewSubscription) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.btnBuyNewSubscription)),
            ViewBindings.findChildViewById<MaterialButton>(layoutRoot, R.id.tvAccountAction) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvAccountAction)),
            ViewBindings.findChildViewById<LinearLayout>(layoutRoot, R.id.serverContainer) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.serverContainer)),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowVersion) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowVersion))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowCrashReporting) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowCrashReporting))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowReferral) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowReferral))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowLanguage) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowLanguage))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowDeleteAccount) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowDeleteAccount))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowLogout) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowLogout))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowTraffic) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowTraffic))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowServer) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowServer))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowVpnMode) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowVpnMode))),
            SettingsRowBinding.bind(ViewBindings.findChildViewById<View>(layoutRoot, R.id.rowAutoConnect) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.rowAutoConnect))),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvTrafficUsed) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvTrafficUsed)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvTrafficLimit) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvTrafficLimit)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvServerCurrent) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvServerCurrent)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvServerLabel) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvServerLabel)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvLoginStatus) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvLoginStatus)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvSubscriptionStatus) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvSubscriptionStatus)),
            ViewBindings.findChildViewById<TextView>(layoutRoot, R.id.tvSubscriptionTitle) ?: throw NullPointerException("Missing required view with ID: " + layoutRoot.resources.getResourceName(R.id.tvSubscriptionTitle)),
        )
        setContentView(binding.root)
        // Each button gets its own selector value for SettingsClickListener. Changing a number
        // changes which action the button triggers.
        binding.btnBack.setOnClickListener(SettingsClickListener(this, 5))
        binding.btnPlanDetails.setOnClickListener(SettingsClickListener(this, 0))
        binding.btnManageSubscription.setOnClickListener(SettingsClickListener(this, 1))
        binding.btnBuyNewSubscription.setOnClickListener(SettingsClickListener(this, 2))
        // Renders the signed-out account block as the starting state; setupAccount can later be
        // called with an email to switch it.
        setupAccount(null)

        // Read-only row: no icon, not clickable.
        setupRow(binding.rowVpnMode, getString(R.string.settings_vpn_mode), getString(R.string.settings_vpn_mode_subtitle), LambdaDispatcher(6)::invoke)
        // setupRow always attaches a listener, so the icon, the listener, clickability and the
        // ripple background are stripped after the call rather than before it.
        binding.rowVpnMode.icon.visibility = View.GONE
        binding.rowVpnMode.root.setOnClickListener(null)
        binding.rowVpnMode.root.isClickable = false
        binding.rowVpnMode.root.background = null

        // Language row: the app locale if one is set, else the system locale,
        // matched against the supported languages (fallback "ru").
        val languageTitle = getString(R.string.settings_language)
        // An empty tag list is the case where no per-app locale has been applied, so the first
        // entry of the system configuration's locale list is used instead.
        val languageTag = AppCompatDelegate.getApplicationLocales().toLanguageTags().takeIf { it.isNotEmpty() }
            ?: resources.configuration.locales.get(0).toLanguageTag()
        val normalizedTag = BrowserUtils.normalizeLanguage(languageTag)
        // Both the current tag and each supported code pass through normalizeLanguage, so two tag
        // forms that normalize alike count as a match.
        val languageCode = BrowserUtils.SUPPORTED_LANGUAGE_CODES.firstOrNull {
            BrowserUtils.normalizeLanguage(it) == normalizedTag
        } ?: "ru"
        // The lookup relies on LANGUAGE_NAMES being ordered in parallel with
        // SUPPORTED_LANGUAGE_CODES: the display name sits at the same index as its code.
        val langSubtitle = BrowserUtils.LANGUAGE_NAMES[BrowserUtils.SUPPORTED_LANGUAGE_CODES.indexOf(languageCode)]
        setupRow(binding.rowLanguage, languageTitle, langSubtitle, LambdaDispatcher(7)::invoke)

        // SettingsClickHandler selectors used on this screen are 0 (delete account), 1 (server), 2
        // (referral), 3 (traffic) and 4 (logout).
        setupRow(binding.rowServer, getString(R.string.settings_server), getString(R.string.settings_server_subtitle), SettingsClickHandler(this, 1))
        setupRow(binding.rowReferral, getString(R.string.settings_referral), getString(R.string.settings_referral_subtitle), SettingsClickHandler(this, 2))

        // Both toggle rows are built through methods rather than inline, so they can be called
        // again to re-render a row after its stored flag changes.
        setupAutoConnectWifi()

        setupCrashReporting()

        // Traffic row
        setupRow(binding.rowTraffic, getString(R.string.settings_traffic), getString(R.string.settings_traffic_subtitle), SettingsClickHandler(this, 3))

        // Logout row
        setupRow(binding.rowLogout, getString(R.string.settings_logout), getString(R.string.settings_logout_subtitle), SettingsClickHandler(this, 4))

        // "App version" row — read-only value, no icon, not clickable.
        binding.rowVersion.title.text = getString(R.string.settings_version)
        // The version text is filled into a format string resource. This row is set up by hand
        // instead of through setupRow, so no listener is ever attached before clickability is
        // removed below.
        binding.rowVersion.subtitle.text = getString(R.string.settings_version_subtitle, "1.0.0-rc.15 \u00b7 8008f343+release")
        binding.rowVersion.subtitle.visibility = View.VISIBLE
        binding.rowVersion.icon.visibility = View.GONE
        binding.rowVersion.root.setOnClickListener(null)
        binding.rowVersion.root.isClickable = false
        binding.rowVersion.root.background = null

        // Delete account row
        setupRow(binding.rowDeleteAccount, getString(R.string.settings_delete_account), null, SettingsClickHandler(this, 0))
        // Only the title is tinted with the error color. The subtitle was passed as null, so it is
        // hidden.
        binding.rowDeleteAccount.title.setTextColor(getColor(R.color.colorError))

        // A newer client version shows the update prompt (dialog when forced, else a snackbar).
        lifecycleScope.launch { UpdateDialogHelper.showUpdateDialog(this@SettingsActivity) }
    }

    /**
     * Runs on every resume, not just the first, so data changed on other screens shows up on
     * return.
     */
    override fun onResume() {
        super.onResume()
        val token = AuthManager.getAccessToken(this)
        // Without an access token no traffic request is made, and the error text is shown instead.
        if (token != null) {
            lifecycleScope.launch { TrafficUsageUpdater(this@SettingsActivity, token).update(this) }
        } else {
            Log.w("SettingsActivity", "traffic row: no access token — cannot ask, showing 'could not load'")
            showLoadError()
        }
        // Show the cached subscription snapshot.
        val snap = SubscriptionStatusStore.cached(applicationContext)
        // The cached snapshot may be null or stale. It fills the status and plan texts at once,
        // before SettingsStatusRefresher completes.
        binding.tvLoginStatus.text = formatExpiryStatus(snap)
        binding.btnBuyNewSubscription.text = formatPlan(snap)
        lifecycleScope.launch { SettingsStatusRefresher(this@SettingsActivity).refresh() }
        // These run after the token branch above, so the traffic loading placeholder is set even
        // when an update was already launched.
        refreshTraffic()
        refreshServers()
        // All coroutines here use lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { fetchReferralSummaryCoroutine() }
    }

    /**
     * Renders the auto-connect-on-Wi-Fi row from the stored flag (default on).
     */
    fun setupAutoConnectWifi() {
        val consentPrefs = getSharedPreferences("fendanex_consent", MODE_PRIVATE)
        // A missing key counts as enabled, so a fresh install shows the "on" subtitle.
        val isAutoConnectEnabled = consentPrefs.getBoolean("auto_connect_wifi", true)

        val subtitleId = if (isAutoConnectEnabled) R.string.settings_auto_connect_wifi_subtitle_on else R.string.settings_auto_connect_wifi_subtitle_off
        val subtitle = getString(subtitleId)

        // The handler receives the current value, the preferences and this activity, with selector
        // 1. Selector 0 is used for crash reporting.
        setupRow(binding.rowAutoConnect, getString(R.string.settings_auto_connect_wifi), subtitle, SettingsToggleHandler(isAutoConnectEnabled, consentPrefs, this, 1))
    }

    /**
     * Renders the crash-reporting row from the current consent flag.
     */
    fun setupCrashReporting() {
        val prefs = getSharedPreferences("fendanex_consent", android.content.Context.MODE_PRIVATE)
        // Unlike auto-connect, the default for a missing value is decided inside
        // ConsentManager.isCrashReportingEnabled, not here.
        val on = ConsentManager.isCrashReportingEnabled(prefs)
        val subtitle = getString(
            if (on) R.string.settings_crash_reporting_subtitle_on
            else R.string.settings_crash_reporting_subtitle_off,
        )
        setupRow(binding.rowCrashReporting, getString(R.string.settings_crash_reporting), subtitle, SettingsToggleHandler(on, prefs, this, 0))
    }

    /**
     * Resets the traffic block to its loading look, then starts the fetch.
     */
    fun refreshTraffic() {
        binding.tvTrafficUsed.visibility = View.VISIBLE
        binding.tvTrafficUsed.text = getString(R.string.settings_traffic_loading)
        binding.tvTrafficLimit.visibility = View.GONE
        // The limit and both plan buttons stay hidden until the fetch repopulates them, so values
        // from the previous load are not shown beside the loading text.
        binding.btnPlanDetails.visibility = View.GONE
        binding.btnManageSubscription.visibility = View.GONE

        lifecycleScope.launch { fetchAccountIdCoroutine() }
    }

    fun refreshServers() {
        binding.tvServerLabel.visibility = View.VISIBLE
        binding.tvServerLabel.text = getString(R.string.settings_server_section)
        // Server entries added by an earlier load are cleared first, so a repeated onResume does
        // not append duplicates.
        binding.serverContainer.removeAllViews()
        binding.tvServerCurrent.text = getString(R.string.settings_server_loading)
        lifecycleScope.launch { loadDevicesCoroutine() }
    }

    /**
     * A null email renders the signed-out block with the login action (selector 4). A non-null
     * email renders the signed-in block with the logout action (selector 3).
     */
    fun setupAccount(email: String?) {
        if (email != null) {
            // Takes the text before the first "@". If the string has no "@", the whole string is
            // used as the name.
            val name = email.substringBefore("@")
            binding.tvSubscriptionTitle.text = getString(R.string.settings_order)
            binding.tvSubscriptionStatus.text = getString(R.string.settings_subscription_active, name)
            binding.tvSubscriptionStatus.visibility = View.VISIBLE
            binding.tvAccountAction.text = getString(R.string.settings_account_logout)
            binding.tvAccountAction.setOnClickListener(SettingsClickListener(this, 3))
        } else {
            binding.tvSubscriptionTitle.text = getString(R.string.settings_subscription)
            binding.tvSubscriptionStatus.text = getString(R.string.no_active_subscription)
            binding.tvSubscriptionStatus.visibility = View.VISIBLE
            binding.tvAccountAction.text = getString(R.string.plan_login)
            binding.tvAccountAction.setOnClickListener(SettingsClickListener(this, 4))
        }
    }

    /**
     * Shows the "could not load" text in the row's subtitle.
     */
    fun showLoadError() {
        // Writes the error text into the VPN-mode row's subtitle and makes it visible. It is
        // called from onResume when no access token is available.
        binding.rowVpnMode.subtitle.text = getString(R.string.settings_traffic_error)
        binding.rowVpnMode.subtitle.visibility = View.VISIBLE
    }

    /**
     * Tariff line of the subscription block: "no subscription" or the
     * generic fallback.
     */
    fun formatPlan(snapshot: SubscriptionStatusStore.Snapshot?): String {
        // Only an explicit NO_SUBSCRIPTION state gets its own text. A null snapshot and every
        // other state fall through to the generic text.
        if (snapshot?.state == SubscriptionStatusStore.State.NO_SUBSCRIPTION) {
            return getString(R.string.subscription_no_active)
        }
        return getString(R.string.account_subscription_unknown)
    }

    /**
     * Account block status line: no subscription, known expiry date,
     * active without expiry, or waiting for status.
     */
    fun formatExpiryStatus(snapshot: SubscriptionStatusStore.Snapshot?): String {
        // A null snapshot does not match here, because snapshot?.state is null, so it continues to
        // the checks below.
        if (snapshot?.state == SubscriptionStatusStore.State.NO_SUBSCRIPTION) {
            return getString(R.string.settings_status_none)
        }
        // runCatching turns an unparseable or non-ISO expiry string into null, which makes the
        // result fall through to the state-based branches.
        val expiresFmt = snapshot?.expiresAt?.let { iso ->
            runCatching {
                // The instant is converted to the device's zone before formatting. For example,
                // 23:30 at offset +00:00 becomes 02:30 on the following day in a +03:00 zone, so
                // that later day's date is printed.
                OffsetDateTime.parse(iso)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrNull()
        }
        return when {
            expiresFmt != null -> getString(R.string.settings_status_expiry, expiresFmt)
            // A known expiry date takes precedence over the ACTIVE state. A null snapshot, or an
            // unparseable expiry in a non-active state, ends in the waiting text.
            snapshot?.state == SubscriptionStatusStore.State.ACTIVE ->
                getString(R.string.settings_status_active)
            else -> getString(R.string.plan_waiting)
        }
    }

}
