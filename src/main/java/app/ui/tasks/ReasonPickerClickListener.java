package app.ui.tasks;

import android.content.DialogInterface;
import android.os.Build;

import background.SerialQueue;

import build.AppLocale;

import compat.CompatDelegate;
import compat.LocaleApi24;
import compat.LocaleApi33;

import java.util.Objects;

public final class ReasonPickerClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int res) {
        // applies the chosen language as the application locale
        AppLocale locales = AppLocale.forLanguageTag(BrowserUtils.SUPPORTED_LANGUAGE_CODES[res]);
        SerialQueue queue = CompatDelegate.localeStorageQueue;
        Objects.requireNonNull(locales);
        // From SDK 33 the locales go to the locale manager. If there is no manager, nothing
        // happens.
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeManager = CompatDelegate.getLocaleManager();
            if (localeManager != null) {
                LocaleApi33.setApplicationLocales(localeManager, LocaleApi24.forLanguageTags(locales.toLanguageTags()));
                return;
            }
        } else if (!locales.equals(CompatDelegate.requestedLocales)) {
            synchronized (CompatDelegate.delegatesLock) {
                CompatDelegate.requestedLocales = locales;
                CompatDelegate.applyLocalesToActivities();
                return;
            }
        }
    }
}
