package app.ui.tasks

/** Holder of a click action run by [MultiActionClickListener] (mode 1); a null action does nothing. */
class WifiAutoConnectState(@JvmField val clickAction: (() -> Unit)?)
