package app.ui.tasks

import android.view.View

/** Header action click of the per-app list ([kind] 1): runs the header's action. */
internal class ViewClickDispatcher(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 1) (target as Header).onAction?.invoke()
    }
}
