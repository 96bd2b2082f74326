package app.dorsazo.client

/**
 * Why a server module can't be had: 1 the server is too old for modules, 2 the server app is
 * signed with another certificate, 3 the server app is not installed, 4 no module within the wait
 * (or waiting on the main executor).
 */
class ModuleException(val code: Int) : RuntimeException(
    when (code) {
        1 -> "server version too old"
        2 -> "server signature mismatch"
        3 -> "server not installed"
        4 -> "module not connected"
        else -> "module error $code"
    })
