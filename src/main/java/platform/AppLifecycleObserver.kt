package platform

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observer on the process lifecycle, added by StelsApp in the main process.
 * Logs when the app's UI as a whole moves to the foreground (first activity started) and to the
 * background (last activity stopped).
 */
class AppLifecycleObserver(private val app: Application) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        Log.i("AppLifecycle", "${app.packageName} moved to foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.i("AppLifecycle", "${app.packageName} moved to background")
    }
}
