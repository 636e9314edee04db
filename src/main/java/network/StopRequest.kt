package network

/** Asks [NetworkListener] to stop watching the default network. */
class StopRequest
