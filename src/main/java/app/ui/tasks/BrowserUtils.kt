/*
 * Holds UI helpers for choosing and picking the app language, opening https links in an external
 * viewer, turning t.me links into Telegram deep links, blocking screenshots and sharing a referral
 * link. The object keeps no mutable state: it only reads the given Context and starts activities,
 * and every activity start adds FLAG_ACTIVITY_NEW_TASK. openCustomTab and openTelegramLink both
 * fall back to openExternal, which is the last stop and reports failure with a toast instead of
 * throwing.
 */
package app.ui.tasks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fendanex.R
import com.fendanex.data.api.ReferralShareText
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

object BrowserUtils {

    /**
     * Paired by position with LANGUAGE_NAMES, so a new language must go in at the same index in
     * both arrays; codes are compared only after normalizeLanguage.
     */
    @JvmField val SUPPORTED_LANGUAGE_CODES = arrayOf(
        "ru", "en", "zh", "es", "pt", "fr", "hi", "bn",
        "ur", "fa", "ar", "tr", "vi", "in", "th", "my",
        "uk", "be", "kk", "uz", "az", "ja", "ko", "hy", "ka",
    )

    val LANGUAGE_NAMES = arrayOf(
        "Русский", "English", "中文", "Español", "Português",
        "Français", "हिन्दी", "বাংলা", "اردو", "فارسی",
        "العربية", "Türkçe", "Tiếng Việt", "Bahasa Indonesia",
        "ไทย", "မြန်မာ", "Українська", "Беларуская", "Қазақша",
        "O\u2018zbekcha", "Azərbaycan", "日本語", "한국어", "Հայերեն", "ქართული",
    )


    /**
     * Returns the supported code for the app's current language. A per-app locale set through
     * AppCompatDelegate wins, otherwise the first system locale is used, and ru is returned when
     * nothing matches. Only the language part counts, so pt-BR yields pt and sr-RS yields ru.
     */
    fun findSupportedLanguage(context: Context): String {
        val i18n = AppCompatDelegate.getApplicationLocales()
        // toLanguageTags() is empty when no per-app locale has been set, and that empty string is
        // what sends control to the system configuration.
        val langTag = i18n.toLanguageTags().takeIf { it.isNotEmpty() }
            ?: context.resources.configuration.locales[0].toLanguageTag()
        val lang = normalizeLanguage(langTag)
        // Each supported code goes through the same normalization as the tag, so any aliasing
        // Locale applies to a code lands on both sides of the comparison alike.
        return SUPPORTED_LANGUAGE_CODES.firstOrNull { normalizeLanguage(it) == lang } ?: "ru"
    }

    /** Reduces a language tag to its language code in [Locale]'s canonical form. */
    fun normalizeLanguage(tag: String): String =
        Locale(Locale.forLanguageTag(tag).language).language


    /**
     * Opens an https URL with ACTION_VIEW plus the title-visibility extra. Any other scheme is
     * refused with a log entry and a toast before an intent is built, and a failure to start the
     * activity hands the URL to openExternal.
     */
    fun openCustomTab(context: Context, url: String) {
        if (!url.startsWith("https://", ignoreCase = true)) {
            Log.w("BrowserUtils", "openCustomTab: refusing non-https scheme")
            Toast.makeText(context, R.string.browser_open_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val customTabsIntent = try {
            val builder = Intent(Intent.ACTION_VIEW)
            builder.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1) // show page title
            builder
        } catch (e: Exception) {
            // If the Custom Tab cannot be built for any reason, fall back to
            // plain ACTION_VIEW rather than crash the whole process.
            Log.w("BrowserUtils", "Custom Tab failed, falling back to ACTION_VIEW: ${e.javaClass.simpleName}")
            openExternal(context, url)
            return
        }
        try {
            customTabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.data = Uri.parse(url)
            context.startActivity(customTabsIntent)
        } catch (e: Exception) {
            Log.w("BrowserUtils", "Custom Tab failed, falling back to ACTION_VIEW: ${e.javaClass.simpleName}")
            openExternal(context, url)
        }
    }


    /**
     * Plain ACTION_VIEW launch behind the same https-only check; when the start throws, for
     * example because no activity takes the intent, the user sees the browser_open_failed toast
     * instead of a crash.
     */
    fun openExternal(context: Context, url: String) {
        if (!url.startsWith("https://", ignoreCase = true)) {
            Log.w("BrowserUtils", "openExternal: refusing non-https scheme")
            Toast.makeText(context, R.string.browser_open_failed, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w("BrowserUtils", "openExternal failed: ${e.javaClass.simpleName}")
            Toast.makeText(context, R.string.browser_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    fun openTelegramLink(context: Context, url: String) {
        val tgUri = try {
            val uri = Uri.parse(url)
            if ("t.me".equals(uri.host, ignoreCase = true)) {
                val segments = uri.pathSegments
                if (segments.isNotEmpty()) {
                    val sb = StringBuilder("tg://resolve?domain=")
                    sb.append(segments[0])
                    if (segments.size >= 2) {
                        sb.append("&appname=")
                        sb.append(segments[1])
                    }
                    // Query parameters are appended after domain and appname with their values
                    // re-encoded by Uri.encode; a name whose getQueryParameter value is null is
                    // skipped.
                    for (name in uri.getQueryParameterNames()) {
                        uri.getQueryParameter(name)?.let { v ->
                            sb.append("&")
                            sb.append(name)
                            sb.append("=")
                            sb.append(Uri.encode(v))
                        }
                    }
                    sb.toString()
                } else null
            } else null
        } catch (_: Exception) { null }

        // The tg URI is tried first, and the early return keeps the https fallback from opening a
        // second screen when it succeeds.
        if (tgUri != null) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(tgUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            } catch (_: Exception) { /* fall back to the https link below */ }
        }

        openExternal(context, url)
    }

    /**
     * Sets FLAG_SECURE on the activity window so its content is hidden from
     * screenshots, screen recording and the recents preview.
     */
    fun disableScreenshots(activity: androidx.appcompat.app.AppCompatActivity) {
        activity.window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
    }

    /**
     * Open the system share sheet with the user's referral URL as plain text.
     */
    fun shareReferral(context: Context, shareUrl: String) {
        val bodyTemplate = context.getString(R.string.referral_share_text)
        val text = ReferralShareText.build(bodyTemplate, shareUrl)
        // NEW_TASK lets the chooser start from a non-Activity context.
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.referral_share_title))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // If the chooser cannot be started, only the exception class is logged and the generic
        // browser_open_failed toast is reused.
        try {
            val chooser = Intent.createChooser(sendIntent, context.getString(R.string.referral_share_chooser))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.w("BrowserUtils", "referral share chooser failed: ${e.javaClass.simpleName}")
            Toast.makeText(context, R.string.browser_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The anchor view only supplies the Context; the dialog is not positioned at it. The adapter
     * gets the current code and three colours, and a selection goes to
     * LanguagePickerClickListener.
     */
    fun showLanguagePicker(anchor: View) {
        val ctx = anchor.context
        val currentLang = findSupportedLanguage(ctx)
        val normalColor = ctx.getColor(R.color.text_primary)
        val highlightedColor = ctx.getColor(R.color.accent_bright)
        val footerColor = ctx.getColor(R.color.text_tertiary)

        val adapter = HighlightingArrayAdapter(
            ctx, currentLang, normalColor, highlightedColor, footerColor, LANGUAGE_NAMES,
        )

        val builder = androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.ThemeOverlay_App_Dialog_Language)
        builder.setAdapter(adapter, LanguagePickerClickListener())
        val dlg = builder.create()
        dlg.setCanceledOnTouchOutside(true)
        dlg.show()

        // The dialog takes 62 percent of the screen width and sits at the end edge, centred
        // vertically: on a 1080 px wide screen, 1080 × 0.62 = 669.6, which is truncated to 669 px.
        // Sizing happens after show(), once the dialog has created its window.
        val width = (ctx.resources.displayMetrics.widthPixels * 0.62f).toInt()
        dlg.window?.let { w ->
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            w.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        }

        // listView is read after show(), when the dialog has built it. The scrollbar stays visible
        // and is drawn outside the padding, so a long list shows that it scrolls.
        dlg.listView?.apply {
            isScrollbarFadingEnabled = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isVerticalScrollBarEnabled = true
        }
    }
}
