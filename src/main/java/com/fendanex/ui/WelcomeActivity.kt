/*
 * Shows the first-run screen where a user enters a code or registers, and closes itself once
 * AuthManager reports a token. onCreate binds the views by hand and also checks that several
 * decorative views exist without keeping them. It then stops any live tunnel when DeviceManager
 * says the device is not registered, and wires the language, register, continue and promo
 * controls. The register and continue clicks are handed to WelcomeActionListener together with
 * this activity. The loading field, which this class only reads, turns both of those clicks into
 * no-ops while it is true.
 */
package com.fendanex.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.ui.tasks.BrowserUtils
import app.ui.tasks.TextInputWatcher
import app.ui.tasks.WelcomeActionListener
import app.ui.tasks.WelcomeViewClickListener
import com.fendanex.R
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ConnectionState
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import widgets.WelcomeBinding

class WelcomeActivity : AppCompatActivity() {

    internal lateinit var binding: WelcomeBinding

    @JvmField internal var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrowserUtils.disableScreenshots(this)

        // Bind the layout's views, failing on the first one that is missing
        val root = layoutInflater.inflate(R.layout.activity_welcome, null, false)
        val button = ViewBindings.findChildViewById<MaterialButton>(root, R.id.btn_apply_promo)
            ?: throw missingView(root, R.id.btn_apply_promo)
        val continueButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.btn_continue)
            ?: throw missingView(root, R.id.btn_continue)
        val languageText = ViewBindings.findChildViewById<TextView>(root, R.id.btn_language)
            ?: throw missingView(root, R.id.btn_language)
        val registerButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.btn_register)
            ?: throw missingView(root, R.id.btn_register)
        val codeInput = ViewBindings.findChildViewById<EditText>(root, R.id.et_welcome_code)
            ?: throw missingView(root, R.id.et_welcome_code)
        // The result is discarded; the lookup only makes inflation fail early if the layout lacks
        // this view, and the same holds for the next three lookups.
        ViewBindings.findChildViewById<Guideline>(root, R.id.guideline_center)
            ?: throw missingView(root, R.id.guideline_center)
        ViewBindings.findChildViewById<ImageView>(root, R.id.iv_logo)
            ?: throw missingView(root, R.id.iv_logo)
        val progress = ViewBindings.findChildViewById<ProgressBar>(root, R.id.progress_bar)
            ?: throw missingView(root, R.id.progress_bar)
        val message = ViewBindings.findChildViewById<TextView>(root, R.id.tv_welcome_message)
            ?: throw missingView(root, R.id.tv_welcome_message)
        ViewBindings.findChildViewById<TextView>(root, R.id.tv_welcome_title)
            ?: throw missingView(root, R.id.tv_welcome_title)
        ViewBindings.findChildViewById<LinearLayout>(root, R.id.welcome_form)
            ?: throw missingView(root, R.id.welcome_form)
        val layout = root as ConstraintLayout
        binding = WelcomeBinding().also {
            it.button = button
            it.continueButton = continueButton
            it.languageText = languageText
            it.registerButton = registerButton
            it.codeInput = codeInput
            it.progress = progress
            it.message = message
        }
        setContentView(layout)

        // Without a registered device, tear down any tunnel that is still up
        val registered = DeviceManager.isRegistered(this)
        // This is a snapshot taken at creation. A tunnel already in DISCONNECTED or ERROR needs no
        // teardown, so only the other states trigger the disconnect below.
        val tunnelState = VpnSharedState.connectionState.value
        if (!registered &&
            tunnelState != ConnectionState.DISCONNECTED &&
            tunnelState != ConnectionState.ERROR) {
            // init is called before disconnect so the coordinator is set up with this context even
            // when the welcome screen is the first to use it.
            ProtocolCoordinator.init(this)
            ProtocolCoordinator.disconnect(false)
        }

        // Show current language
        val deviceLangCode = BrowserUtils.findSupportedLanguage(this)
        // A supported code of "en" is shown as "EN ▾".
        binding.languageText.text = "${deviceLangCode.uppercase()} ▾"
        binding.languageText.setOnClickListener(WelcomeViewClickListener())

        binding.registerButton.setOnClickListener {
            // While loading is true, repeated taps are ignored rather than starting a second
            // action.
            if (loading) return@setOnClickListener
            WelcomeActionListener(this, 2).onClick(it)
        }

        binding.codeInput.addTextChangedListener(TextInputWatcher(this, 1))

        binding.continueButton.setOnClickListener {
            if (loading) return@setOnClickListener
            // A null text becomes "" through orEmpty, and trim turns input such as "   " into an
            // empty string, so whitespace-only input gets the prompt instead of reaching the
            // listener.
            val inputCode = binding.codeInput.text?.toString()?.trim().orEmpty()
            if (inputCode.isBlank()) {
                showMessage(getString(R.string.welcome_enter_code))
                return@setOnClickListener
            }

            // Reached only with a non-blank trimmed code and loading false.
            WelcomeActionListener(this, 1).onClick(it)
        }

        binding.button.setOnClickListener {
            // The promo button only shows a toast; the code field is not read here.
            Toast.makeText(this, getString(R.string.promo_coming_soon), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * onResume runs after onCreate and again on every return to this screen, so a token obtained
     * elsewhere closes the welcome screen as soon as it is visible again.
     */
    override fun onResume() {
        super.onResume()
        // Already signed in: leave the welcome screen
        if (AuthManager.hasToken(this)) {
            finish()
        }
    }

    internal fun setLoading(isLoading: Boolean) {
        binding.progress.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The button text is cleared while loading and restored to the activate string afterwards,
        // so calling this with false also resets the label.
        binding.continueButton.text = if (isLoading) "" else getString(R.string.welcome_activate)
        binding.continueButton.isEnabled = !isLoading
        binding.codeInput.isEnabled = !isLoading
        binding.registerButton.isEnabled = !isLoading
        // binding.button is the promo button, so all four inputs are locked together.
        binding.button.isEnabled = !isLoading
    }

    /**
     * Nothing in this class hides the message again; a later call only replaces its text.
     */
    internal fun showMessage(msg: String) {
        binding.message.text = msg
        binding.message.visibility = View.VISIBLE
    }

    private fun missingView(root: View, id: Int) =
        NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
}
