package app.ui.tasks

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendanex.R
import com.google.android.material.button.MaterialButton

/**
 * Shows a dialog with a title, a message, a positive button and an optional
 * negative button, and returns it.
 */
fun showDialog(activity: Activity, title: String?, message: String, positiveText: String?, onPositive: () -> Unit = {}, altColor: Boolean = false, negativeText: String? = null, onNegative: () -> Unit = {}, cancelable: Boolean = false): AlertDialog { val positiveColor = if (altColor) R.color.btn_positive else R.color.btn_close

        // Inflated with no parent, so the root view's layout_ attributes are ignored.
        val view = activity.layoutInflater.inflate(R.layout.dialog_message_buttons, null, false)
        // A missing view fails the same way a generated view binding does.
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val btnNegative: MaterialButton = view.findViewById<MaterialButton>(R.id.btn_negative) ?: missing(R.id.btn_negative)
        val btnPositive: MaterialButton = view.findViewById<MaterialButton>(R.id.btn_positive) ?: missing(R.id.btn_positive)
        val textTitle: TextView = view.findViewById<TextView>(R.id.text_title) ?: missing(R.id.text_title)
        val textQuery: TextView = view.findViewById<TextView>(R.id.text_query) ?: missing(R.id.text_query)

        val builder = AlertDialog.Builder(activity, R.style.AlertDialog_Theme)
            .setView(view)
        // Honor the [cancelable] flag for back/outside dismiss.
        builder.setCancelable(cancelable)

        // Created before the listeners so each click handler can capture and dismiss it.
        val dialog = builder.create()

        // A null title leaves the title view empty; it is not hidden.
        textTitle.text = title
        textQuery.text = message

        // Positive: always visible.
        btnPositive.text = positiveText
        btnPositive.backgroundTintList =
            ColorStateList.valueOf(activity.getColor(positiveColor))
        // Both buttons dismiss before their callback, so the dialog closes even if the callback
        // throws.
        btnPositive.setOnClickListener {
                dialog.dismiss()
                onPositive() }

        // Negative: optional. When omitted, the button is hidden.
        if (negativeText != null) {
            btnNegative.text = negativeText
            btnNegative.setTextColor(activity.getColor(R.color.btn_negative))
            btnNegative.setOnClickListener {
                    dialog.dismiss()
                    onNegative() }
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space.
            btnNegative.visibility = View.GONE
        }

        // The touch filter is set after show(), on the window that show() displays.
        dialog.show()

        // Refuse touches while another window obscures the dialog.
        dialog.window?.decorView?.filterTouchesWhenObscured = true
        return dialog
}

/** Object form of [showDialog] for callers that pass the negative button positionally. */
object DialogFactory {
    fun showDialog(activity: Activity, titleText: String?, messageText: String, positiveText: String?, onPositive: () -> Unit = {}, negativeText: String? = null, onNegative: (() -> Unit)? = null): AlertDialog =
        app.ui.tasks.showDialog(activity, titleText, messageText, positiveText, onPositive, negativeText = negativeText, onNegative = onNegative ?: {})
}
