package stubs.backend

/** Test-only: the stand-in reports [accountId]'s subscription as active from now on. */
fun StubBackend.markPaid(accountId: String) {
    paidAccounts.add(accountId)
}
