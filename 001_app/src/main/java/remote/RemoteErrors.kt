package remote

import com.dorsazo.net.NetCoreException

/**
 * Errors of the net core impls that ask the server app: the call brought no result (the binder
 * died or the module answered null), or the server has no value for the asked field yet.
 */
object RemoteErrors {
    class NoResultException : NetCoreException(
        TYPE_CLIENT, ERR_SERVER_CANT_BIND, "No result from server")

    class EmptyValueException : NetCoreException(
        TYPE_CLIENT, ERR_UNKNOW, "Server has no value")
}
