package app.ui.tasks;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Objects;

public final class ReasonPickerClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int res) {
        // applies the chosen language as the application locale
        LocaleListCompat locales = LocaleListCompat.forLanguageTags(BrowserUtils.SUPPORTED_LANGUAGE_CODES[res]);
        Objects.requireNonNull(locales);
        AppCompatDelegate.setApplicationLocales(locales);
    }
}
