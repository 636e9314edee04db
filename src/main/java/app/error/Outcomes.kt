package app.error

import outcome.StatsOutcome

/** Something was reported; [reason] is the log line. */
class Emitted(val reason: String) : StatsOutcome {
    val what: String get() = reason
}

/** Nothing was reported, on purpose; [reason] says why. */
class DeliberatelySilent(val reason: String) : StatsOutcome {
    val what: String get() = reason
}
