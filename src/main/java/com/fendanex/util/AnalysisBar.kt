package com.fendanex.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.ui.tasks.BrowserUtils

/** App-language switch of the welcome screen: steps through the supported languages. */
object AnalysisBar {

    /** Code of the language the app shows now (one of the supported codes). */
    fun getLocale(context: Context): String = BrowserUtils.findSupportedLanguage(context)

    /** Applies the supported language after the current one, wrapping round at the end. */
    fun cycleLanguage(context: Context) {
        val codes = BrowserUtils.SUPPORTED_LANGUAGE_CODES
        val next = codes[(codes.indexOf(getLocale(context)) + 1) % codes.size]
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(next))
    }
}
