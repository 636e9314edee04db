/*
 * Kind 0 hides the banner container and then updates the banner; any other kind updates the server
 * label.
 */
package app.ui.tasks

import android.view.View
import com.fendanex.ui.MainActivity

class MainUiRunnable(private val kind: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        if (kind == 0) { activity.binding.bannerContainer.visibility = View.INVISIBLE; activity.updateBanner() } else { activity.updateServerLabel() }
    }
}
