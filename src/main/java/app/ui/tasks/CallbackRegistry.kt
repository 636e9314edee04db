package app.ui.tasks

import com.fendanex.ui.BypassAppsActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds an enabled flag and a list of callbacks. [kind] tells what [value] is:
 * 0 for a BypassAppsActivity, 1 for a W.H_2.
 */
class CallbackRegistry(var enabled: Boolean) {
    var onEnabledChanged: kotlin.jvm.functions.Function0<Unit>? = null
    var kind: Int = 0
    var value: Any? = null
    /**
     * A copy-on-write list lets callbacks be iterated while others are added or removed.
     */
    val callbacks = CopyOnWriteArrayList<Any>()

    /**
     * A registry built from an activity starts enabled; one built from an observer starts
     * disabled.
     */
    constructor(activity: BypassAppsActivity) : this(true) {
        kind = 0
        value = activity
    }

    constructor(observer: androidx.fragment.app.FragmentManager) : this(false) {
        kind = 1
        value = observer
    }
}
