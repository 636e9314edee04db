/*
 * Acts only in afterTextChanged; the other two callbacks are empty. Mode 0 stores the trimmed,
 * lower-cased query on the activity's adapter and rebuilds its rows, while other modes treat the
 * activity as WelcomeActivity and reformat its input. Both casts fail at runtime if the mode does
 * not match the activity passed in.
 */
package app.ui.tasks

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.fendanex.ui.BypassAppsActivity
import com.fendanex.ui.WelcomeActivity
import java.util.Locale

/**
 * Mode 0 filters the bypass-apps list by the typed query; any other mode formats the
 * welcome screen's code input as groups of four digits.
 */
class TextInputWatcher(
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private val mode: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            0 -> {
                val adapter = (activity as BypassAppsActivity).adapter
                adapter.query = (s?.toString() ?: "").trim().lowercase(Locale.ROOT)
                adapter.rows = adapter.buildRows()
                adapter.notifyDataSetChanged()
            }
            else -> {
                val welcome = activity as WelcomeActivity
                // While loading is true, the text is left as typed.
                if (welcome.loading || s == null) return

                // Keeps at most 16 digits in groups of four, so "12345abc67890" becomes
                // "1234-5678-90".
                val clean = s.toString()
                    .filter { it.isDigit() }
                    .take(16)
                    .chunked(4)
                    .joinToString("-")

                // Guards against re-entry caused by replace() below
                welcome.loading = true
                if (clean != s.toString()) {
                    s.replace(0, s.length, clean)
                }
                // The message view is hidden after every edit that gets past the guard.
                welcome.loading = false
                welcome.binding.message.visibility = View.GONE
            }
        }
    }
}
