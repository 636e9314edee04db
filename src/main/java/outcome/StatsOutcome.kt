package outcome

/**
 * Outcome of one evaluation step (a stats sample, a network-guard edge): either something was
 * reported ([app.error.Emitted]) or nothing was, on purpose ([app.error.DeliberatelySilent]).
 */
interface StatsOutcome
