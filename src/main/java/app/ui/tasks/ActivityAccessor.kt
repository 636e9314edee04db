package app.ui.tasks

import com.fendanex.ui.MainActivity

internal class ActivityAccessor(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Any? {
    /**
     * kind 0 reads s_3's current value, 1 calls d, and any other value calls a.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> activity.s_3.value
        1 -> activity.d()
        else -> activity.a()
    }
}
