/*
 * Dialog click handler of the language picker: the clicked index selects a tag from
 * BrowserUtils.SUPPORTED_LANGUAGE_CODES, and AppCompat applies it as the app-wide locale. An index
 * outside that array throws before any locale is set.
 */
package app.ui.tasks;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Objects;

public final class LanguagePickerClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // applies the chosen language as the application locale
        LocaleListCompat locales = LocaleListCompat.forLanguageTags(BrowserUtils.SUPPORTED_LANGUAGE_CODES[which]);
        Objects.requireNonNull(locales);
        AppCompatDelegate.setApplicationLocales(locales);
    }
}
