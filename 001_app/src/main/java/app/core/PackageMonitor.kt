package app.core

/**
 * Watching the packages of the apps this one talks to. A [Listener] is told when a watched app
 * (the server app) is installed, updated or removed; clients register it with the client of that
 * app (BaseService.addServerPackageListener).
 */
object PackageMonitor {
    fun interface Listener : BaseService.ServerPackageListener
}
