package stubs.backend

/** Test-side reach into the stand-in's account state: only tests may mark an account paid. */
fun StubBackend.setPaid(accessCode: String, paid: Boolean) {
    account(accessCode).paid = paid
}

fun StubBackend.signHostileAppsWith(keyName: String) {
    hostileAppsKey = keyName
}

fun StubBackend.signDecoysWith(keyName: String) {
    decoyKey = keyName
}

fun StubBackend.signModuleBadly(id: String) {
    badlySignedModules.add(id)
}
