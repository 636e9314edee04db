package app.ui.tasks

import com.fendanex.ui.MainActivity

internal class ActivityAccessor(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Any? {
    /**
     * kind 0 reads the view-model store, 1 the default factory, and any other value the creation extras.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> activity.viewModelStore
        1 -> activity.defaultViewModelProviderFactory
        else -> activity.defaultViewModelCreationExtras
    }
}
