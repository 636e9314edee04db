package app.update

import app.ui.tasks.DialogFactory
import com.google.android.material.snackbar.SnackbarContentLayout
import common.BarManager
import host.ActivityHolder
import transientbar.TimeoutRecord
import transientbar.TransientBar
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

object UpdateDialogHelper {
    suspend fun showUpdateDialog(activity: ActivityHolder) {
        // A null cached result means no dialog or bar is shown.
        val result = UpdateManager.checkForUpdateCached(activity) ?: return

        if (result.forceUpdate) {
            val title = activity.getString(2131755386)
            var message = activity.getString(2131755385, result.latestVersionName)
            val s = result.releaseNotes
            // Release notes are appended after a blank line only when they are non-blank.
            if (s != null && !s.isBlank()) {
                val sb = StringBuilder()
                sb.append(message).append("\n\n").append(s)
                message = sb.toString()
            }
            DialogFactory.showDialog(
                activity,
                title,
                message,
                activity.getString(2131755381),
                UpdateConfirmListener(activity, result, 0),
                activity.getString(android.R.string.cancel),
                null,
                928
            )
        } else {
            var view: View? = activity.findViewById(android.R.id.content)
            if (view != null) {
                val message = activity.getString(2131755387, result.latestVersionName)

                // Walk up to a CoordinatorLayout or the content FrameLayout, else the outermost FrameLayout
                var group: ViewGroup? = null
                while (view != null) {
                    if (view is CoordinatorLayout) {
                        group = view
                        break
                    }
                    if (view is FrameLayout) {
                        if (view.id == android.R.id.content) {
                            group = view
                            break
                        }
                        group = view
                    }
                    val parent = view.parent
                    view = if (parent is View) parent else null
                }
                if (group == null) {
                    throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
                }

                val context = group.context
                val inflater = LayoutInflater.from(context)
                val array = context.obtainStyledAttributes(TransientBar.BUTTON_STYLE_ATTRS)
                // The alternate layout is used only when both styled attributes resolve. The
                // TypedArray is recycled right after these reads.
                val resourceId = array.getResourceId(0, -1)
                val resourceId1 = array.getResourceId(1, -1)
                array.recycle()
                val layout = inflater.inflate(
                    if (resourceId != -1 && resourceId1 != -1) 2131427422 else 2131427366,
                    group,
                    false
                ) as SnackbarContentLayout
                val bar = TransientBar(context, group, layout, layout)
                (bar.view.getChildAt(0) as SnackbarContentLayout).messageView.text = message
                // With the duration set to -2, the timeout block below is skipped and timeout
                // stays -2.
                var timeout = -2
                bar.duration = -2

                val listener = UpdateClickListener(activity, 0, result)
                val text = context.getText(2131755381)
                val actionView = (bar.view.getChildAt(0) as SnackbarContentLayout).actionView
                // Empty action text hides the button and clears its listener, so a hidden button
                // cannot fire.
                if (!TextUtils.isEmpty(text)) {
                    bar.hasAction = true
                    actionView.visibility = View.VISIBLE
                    actionView.text = text
                    actionView.setOnClickListener(UpdateClickListener(bar, 2, listener))
                } else {
                    actionView.visibility = View.GONE
                    actionView.setOnClickListener(null)
                    bar.hasAction = false
                }

                val manager = BarManager.getInstance()
                val duration = bar.duration
                if (duration != -2) {
                    val accessibilityManager = bar.accessibilityManager
                    // On API 29+, flags 3 (icons and text) and 4 (controls, when an action exists)
                    // let accessibility settings lengthen the timeout. Below 29, an action with
                    // touch exploration keeps timeout at -2.
                    if (Build.VERSION.SDK_INT >= 29) {
                        timeout = accessibilityManager.getRecommendedTimeoutMillis(
                            duration,
                            (if (bar.hasAction) 4 else 0) or 3
                        )
                    } else if (!bar.hasAction || !accessibilityManager.isTouchExplorationEnabled) {
                        timeout = duration
                    }
                }

                // Updates the shown bar's timeout, or queues this bar as the next one
                val callback = bar.managerCallback
                synchronized(manager.lock) {
                    // For the bar already showing, its pending timeout message is dropped before
                    // rescheduling, so the old delay cannot still fire.
                    if (manager.isCurrent(callback)) {
                        val current = manager.currentRecord as TimeoutRecord
                        current.duration = timeout
                        (manager.handler as Handler).removeCallbacksAndMessages(current)
                        manager.scheduleTimeout(manager.currentRecord as TimeoutRecord)
                    } else {
                        val next = manager.nextRecord as TimeoutRecord?
                        if (next != null && next.callback.get() === callback) {
                            (manager.nextRecord as TimeoutRecord).duration = timeout
                        } else {
                            manager.nextRecord = TimeoutRecord(timeout, callback)
                        }
                        val current = manager.currentRecord as TimeoutRecord?
                        if (current == null || !manager.cancelRecord(current, 4)) {
                            manager.currentRecord = null
                            manager.showNextRecord()
                        }
                    }
                }
            }
        }
    }
}
