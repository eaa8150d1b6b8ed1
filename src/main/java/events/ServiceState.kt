package events

/** The state of one connection attempt (VpnStateHolder). */
enum class ServiceState { STOPPED, RUNNING }
