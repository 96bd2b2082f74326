/*
 * Implements NetCore.NetCoreImpl by binding to a service in a separate server package and reading
 * environment, client, token, lookup and user data from it through ServerInterface. Each method
 * that needs the service first calls awaitService, which polls bindState until binding settles and
 * then waits on bindCondition, which onStateChanged opens only for state 3. init binds and stores
 * the listener, and stop unbinds and drops it. Server notifications arrive on callback, which
 * toService registers on each interface it builds, and are posted to the app task executor as
 * reason codes that changed forwards to the listener. DNS, time sync, config and CA certificates
 * are answered locally or from NetCore defaults rather than by the service.
 */
package com.dorsazo.net

import android.content.Context
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.UnaryTask
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Environment2
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.core.BaseService
import app.core.Logger2
import app.core.StringUtils
import app.json.JsonCodec
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import server.ServerCallback
import server.ServerInterface
import remote.RemoteErrors
import system.SystemFiles
import java.io.IOException
import java.security.cert.X509Certificate

class ServerNetCore(private val mNetCore: NetCore) : BaseService<ServerInterface>(
    "com.dorsazo.server",
    "com.dorsazo.server.MService",
    "NetCore"
), NetCore.NetCoreImpl {
    /**
     * Set by init and cleared by stop; changed reads it on the task executor, so notifications
     * that run after stop are dropped.
     */
    private var listener: TransferListener? = null
    /**
     * Resolvers are built once at construction from NetCore's default DNS servers, and
     * fetchDomainLookup tries them in this order.
     */
    private val clients = mNetCore.getDnsServersFrom(mNetCore.getDefaultDnsServers())
    /**
     * Starts closed, so awaitService blocks until onStateChanged reports state 3.
     */
    private val bindCondition = ConditionVariable(false)

    /**
     * Both block checks return false for every method name.
     */
    override fun isMethodBlockedRemote(method: String): Boolean {
        return false
    }

    override fun onDisconnected() {
    }

    override fun onStateChanged(state: Int) {
        // Only state 3 opens the condition; any other state closes it again, so a later
        // awaitService waits for a new state 3 or its timeout.
        if (state == 3) {
            bindCondition.open()
        } else {
            bindCondition.close()
        }
    }

    override fun stop() {
        unbind()
        listener = null
    }

    override fun init(context: Context, listener: TransferListener) {
        bind(context)
        this.listener = listener
    }

    override fun isBlocked(method: String): Boolean {
        return false
    }

    /**
     * Events are discarded.
     */
    override fun reportEvent(method: String,
                             type: Int,
                             result: Int,
                             value: Int,
                             duration: Int,
                             state: String) {
    }

    // Waits until the binding has settled, then until the service is connected.
    private fun awaitService(timeMs: Long): ServerInterface {
        // Polls every 10 ms with no deadline of its own: 3 ends the loop, 4, 5 and 6 throw client
        // errors, and any other value keeps waiting; the timeMs budget applies only to the block
        // below.
        while (true) {
            when (bindState()) {
                3 -> break
                4 -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_SERVER_NOT_INSTALL)
                5 -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_SERVER_DISABLE)
                6 -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_SERVER_CANT_BIND)
            }
            SystemClock.sleep(10)
        }
        // block returns false if the condition is still closed after timeMs, which becomes a
        // timeout error.
        if (!bindCondition.block(timeMs)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT, 0, "DorsazoServer bind time out!")
        }
        // A null current service after the condition opened is reported as a bind failure.
        return currentService() ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_SERVER_CANT_BIND)
    }

    /**
     * Returns NetCore's default config; waitTimeMs is not used.
     */
    override fun fetchConfig(waitTimeMs: Long): NetCoreConfig {
        return NetCore.getDefaultConfig()
    }

    override fun resolveCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        return oldCerts
    }

    /**
     * Throws the shared companion exception on every call.
     */
    override fun getSecurityProvider(): Nothing {
        throw NOT_USABLE_ERROR
    }

    override fun fetchDomainLookup(waitTimeMs: Long, domain: String): DnsInfo {
        // Each resolver gets the whole waitTimeMs, converted to Int; only IOException moves on to
        // the next resolver, and other exceptions propagate.
        for (client in clients) {
            try {
                return client.resolve(domain, waitTimeMs.toInt())
            } catch (e: IOException) {
                // try the next resolver
            }
        }
        // Reached when clients is empty or every resolver threw IOException.
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_DNS_FAILED)
    }

    override fun fetchTimeSyncInfo(waitTimeMs: Long): TimeSyncInfo {
        return mNetCore.syncTime(waitTimeMs)
    }

    override fun fetchEnvInfo(waitTimeMs: Long): EnvInfo {
        val service = awaitService(waitTimeMs)
        // Both names must be non-null, since together they pick the environment entry the server
        // currently uses.
        val nameCn = service.getEnvNameCn() ?: throw RemoteErrors.EmptyValueException()
        val nameEn = service.getEnvNameEn() ?: throw RemoteErrors.EmptyValueException()
        val context = AppContext.context()
        // The environment list comes from the server package's own assets; failures here are
        // outside the try below and are not wrapped.
        val assets = context.createPackageContext(
            "com.dorsazo.server",
            0
        ).assets ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Can't get server asset")
        val list = assets.list("") ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Can't list server asset")

        // A server package without an environment asset is rejected rather than given a fallback
        // list.
        if (!list.contains("environment")) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "old netcore impl - environment not found!")
        } else {
            try {
                val defaultEnvInfo = JsonCodec.create(Json.Default).decodeFromString(
                    Environment2.serializer(),
                    SystemFiles.readAssetText(assets, "environment")
                ).toEnvInfo()
                // A match needs both names equal; no match gives -1.
                val selectedIndex = defaultEnvInfo.envList.withIndex()
                    .firstOrNull { it.value.nameEn == nameEn && it.value.nameCn == nameCn }?.index
                    ?: -1
                // Move the environment the server currently uses to the front.
                return if (selectedIndex > 0) {
                    // Example: envList [A, B, C] with C selected gives index 2 and newList [C, A,
                    // B]; index 0 or -1 returns the parsed info unchanged.
                    val newList = arrayListOf<EnvInfo.Env>()
                    newList += defaultEnvInfo.envList[selectedIndex]
                    newList += defaultEnvInfo.envList.filterIndexed { index, _ -> selectedIndex != index }
                    EnvInfo(newList, defaultEnvInfo.supportDevices)
                } else {
                    defaultEnvInfo
                }
            } catch (e: Throwable) {
                // Any failure in decoding, reading or reordering is wrapped with its cause kept.
                throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Can't read environment!", e)
            }
        }
    }

    override fun fetchClientInfo(waitTimeMs: Long): ClientInfo {
        val service = awaitService(waitTimeMs)
        // myDevice decides which interface's MAC becomes the device id: "wlanMac" reads wlan0,
        // anything else eth0; a null MAC throws NullPointerException at the !!.
        val myDevice = mNetCore.getEnvInfo(waitTimeMs).myDevice()
        val sysDid = if (myDevice.didFrom == "wlanMac") {
            SystemFiles.readMac("wlan0")
        } else {
            SystemFiles.readMac("eth0")
        }!!
        val localDid = StringUtils.toDeviceId(sysDid)
        val did = service.getDid() ?: throw RemoteErrors.EmptyValueException()
        // The id derived from the local MAC must equal the server's did exactly, or the client
        // info is rejected.
        if (localDid != did) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Dorsazo has different did with local")
        }
        // smallestScreenWidthDp of 600 or more gives "AndroidPad" and "12"; 599 gives "Android"
        // and "2".
        val (type, typeCode) =
            if (AppContext.context().resources.configuration.smallestScreenWidthDp >= 600) {
                "AndroidPad" to "12"
            } else {
                "Android" to "2"
            }
        return ClientInfo(
            sysDid,
            did,
            type,
            typeCode
        )
    }

    override fun refreshRemoteToken(waitTimeMs: Long) {
        awaitService(waitTimeMs).refreshToken()
    }

    override fun fetchToken(waitTimeMs: Long): Token {
        val service = awaitService(waitTimeMs)
        // Expiry is in epoch seconds, one day ahead: at 1,000 s now it is 87,400.
        val expiredTime = System.currentTimeMillis() / 1000 + 86400
        return Token(
            service.getAuthToken() ?: throw RemoteErrors.EmptyValueException(),
            service.getChatToken() ?: throw RemoteErrors.EmptyValueException(),
            expiredTime
        )
    }

    override fun fetchLookup(waitTimeMs: Long): Lookup {
        val service = awaitService(waitTimeMs)

        // Only these types are queried; each type string is passed to getServerIps and stored on
        // the nodes built from its reply.
        val supportServer = arrayOf(
            "GC",
            "WS_GAME",
            "US",
            "SRS",
            "SGS",
            "CS",
            "UGC",
            "UGCBE"
        )
        val serviceIps = mutableListOf<Lookup.Node>()
        for (type in supportServer) {
            val ips = service.getServerIps(type)
            // A null or empty reply skips the type; otherwise it must be a JSON array of strings,
            // and a decode error propagates out of this method.
            if (TextUtils.isEmpty(ips)) {
                continue
            }
            // Example: type "GC" replying ["a","b"] adds nodes (GC, a) and (GC, b); an empty array
            // adds nothing.
            @Suppress("UNCHECKED_CAST")
            JsonCodec.create(Json.Default).decodeFromString(ListSerializer(String.serializer()), ips!!).takeIf { it.isNotEmpty() }
                ?.let { serviceIps += it.map { ip -> Lookup.Node(type, ip = ip) } }
        }
        // Fails only when no type produced any address.
        if (serviceIps.isEmpty()) {
            throw RemoteErrors.EmptyValueException()
        }
        return Lookup(serviceIps, Lookup.Delay())
    }

    override fun fetchDnsServers(waitTimeMs: Long): List<String> {
        return mNetCore.getDefaultDnsServers()
    }

    override fun fetchUserInfo(waitTimeMs: Long): UserInfo {
        val service = awaitService(waitTimeMs)
        // userId must parse as a decimal long, otherwise toLong throws NumberFormatException.
        val userId = service.getUserId() ?: throw RemoteErrors.EmptyValueException()
        val userName = service.getUserName() ?: throw RemoteErrors.EmptyValueException()
        return UserInfo(
            userId.toLong(),
            userName
        )
    }

    override fun toService(binder: IBinder): ServerInterface {
        // Registers callback on each interface built from a new binder so that server
        // notifications reach this instance.
        return ServerInterface.Stub.asInterface(binder).apply { registerCallback(callback) }
    }

    companion object {
        /**
         * One exception instance, thrown by getSecurityProvider.
         */
        private val NOT_USABLE_ERROR = NetCoreException(NetCoreException.TYPE_CLIENT,
            NetCoreException.ERR_CONSCRYPT_NOT_FOUND,
            "Conscrypt not usable in old impl.")
    }

    private val callback = object : ServerCallback.Stub() {
        // The message is built on every call but logged via warnThrowable with a null throwable
        // only when the NetCore tag is loggable at WARN.
        override fun onTokenChange(newAndToken: String?, chatToken: String?, userID: String?) {
            "onTokenChange, userId:$userID".takeIf { Logger2.isLoggable("NetCore", Log.WARN) }
                ?.also { Logger2.warnThrowable("NetCore", null, it) }
            // The listener is not called inside the binder callback; the reason 8 here, 22 and 1
            // below, is posted to the task executor and passed through changed to onProgress.
            AppContext.taskExecutor().postTask(UnaryTask(this@ServerNetCore::changed, 8))
        }

        override fun onBasicInfoChange(uuid: String?, devType: String?) {
            "onBasicInfoChange, did:$uuid".takeIf { Logger2.isLoggable("NetCore", Log.WARN) }
                ?.also { Logger2.warnThrowable("NetCore", null, it) }
            AppContext.taskExecutor().postTask(UnaryTask(this@ServerNetCore::changed, 22))
        }

        override fun onServerNodeChange(bundle: Bundle?) {
            "onServerNodeChange, bundle$bundle".takeIf { Logger2.isLoggable("NetCore", Log.WARN) }
                ?.also { Logger2.warnThrowable("NetCore", null, it) }
            AppContext.taskExecutor().postTask(UnaryTask(this@ServerNetCore::changed, 1))
        }

        // Server errors are only logged; nothing is posted to the listener.
        override fun onServerError(code: Int) {
            "onServerError, errorCode$code".takeIf { Logger2.isLoggable("NetCore", Log.WARN) }
                ?.also { Logger2.warnThrowable("NetCore", null, it) }
        }

    }


    /**
     * Runs on the task executor; a null listener, before init or after stop, makes it a no-op.
     */
    private fun changed(reason: Int) {
        listener?.onProgress(reason)
    }
}
