/*
 * Supplies a NetCore with device identity, user credentials, sign-in tokens, service-node lookups
 * and environment data, using the bundled env.json asset and direct HTTP calls. Most fetch methods
 * take a timeout in milliseconds and read earlier results back through netCore, so results must
 * come in order: fetchClientInfo needs the env info, fetchUserInfo needs the client info, and
 * fetchToken needs both client and user info. Each API call goes through
 * netCore.requestApiLowLevel with a request builder that receives a Lookup.Node and a parser for
 * the response text. The security provider, or the error from loading it, is cached on the
 * instance, and stop clears only the cached provider.
 */
package com.dorsazo.net

import android.content.Context
import android.text.TextUtils
import com.dorsazo.player.base.app.AppContext
import app.json.JsonUtils
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FsrcLookupRst
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.core.Logger2
import app.core.NetworkMonitor
import app.core.StringUtils
import app.dns.DnsResolver
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import system.SystemFiles
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.Provider
import java.security.cert.X509Certificate
import java.util.TimeZone

/**
 * Netcore implementation that reads its environment from the bundled env.json
 * and calls the server API directly.
 */
internal open class LocalNetcoreImpl(mNetCore: NetCore) : NetCore.NetCoreImpl {
    private val netCore: NetCore
    /**
     * Resolvers are built once at construction, and fetchDomainLookup tries them in list order.
     */
    private val netCores: List<DnsResolver>
    override fun stop() {
        mConscryptProvider = null
    }

    /**
     * Nothing is set up here and the listener is not kept, so the other methods need no prior init
     * call.
     */
    override fun init(context: Context, listener: TransferListener) {}
    /**
     * The device id comes from the MAC through StringUtils.toDeviceId. The env's didFrom picks the
     * interface: "wlanMac" reads wlan0, and any other value reads eth0.
     */
    override fun fetchClientInfo(ms: Long): ClientInfo {
        val envInfo = netCore.getEnvInfo(ms)
        val didFrom = envInfo.myDevice().didFrom
        // The MAC is read before the supported-device check, so a missing MAC throws even on
        // devices whose did and mac are replaced below.
        var mac = getMacAddress(didFrom)
        var did: String = StringUtils.toDeviceId(mac)
        // On a supported model the id read from the CPU replaces the MAC-derived one, and a fixed
        // MAC string replaces the real MAC.
        if (NetCore.isSupportedModel()) {
            did = NetCore.getCpuDeviceId()
            mac = "00:00:00:00:00:03"
        }
        val brand: String
        val model: String
        // The width test decides the device class. For example, a smallest width of 600dp gives
        // AndroidPad/12, and 599dp gives Android/2.
        if (AppContext.context.resources.configuration.smallestScreenWidthDp >= 600) {
            brand = "AndroidPad"
            model = "12"
        } else {
            brand = "Android"
            model = "2"
        }
        return ClientInfo(mac, did, brand, model)
    }

    override fun isBlocked(method: String): Boolean {
        return false
    }

    /**
     * Register and restore share one OkHttp client built for this timeout. Errors that are not
     * NetCoreException are not caught here and reach the caller unchanged.
     */
    override fun fetchUserInfo(ms: Long): UserInfo {
        val clientInfo = netCore.getClientInfo(ms)
        val httpClient = netCore.getOkHttpForTimeout(ms)
        return try {
            registerClient(httpClient, clientInfo)
        } catch (e: NetCoreException) {
            // register_client failing with 6/414 falls back to restore_client
            if (e.type == NetCoreException.TYPE_API && e.code == 414) {
                restoreClient(httpClient, clientInfo)
            } else {
                throw e
            }
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchDomainLookup(ms: Long, domain: String): DnsInfo {
        // An IOException moves on to the next resolver, and the first result is logged and
        // returned. Other exception types escape the loop at once. With no resolvers at all,
        // ERR_DNS_FAILED is thrown straight away.
        for (ns in netCores) {
            try {
                // The timeout is narrowed from Long to Int, so a value above Int.MAX_VALUE wraps
                // around.
                val info = ns.resolve(domain, ms.toInt())
                Logger2.E("netcore", null, "LocalNetcoreImpl~ dnsLookup use $ns, rst: $info")
                return info
            } catch (e: IOException) {
            }
        }
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_DNS_FAILED)
    }

    override fun resolveCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        // The given map is kept whole only when it has a "lets-encrypt" key. Otherwise every old
        // certificate is dropped for a new empty map.
        return if (oldCerts.containsKey("lets-encrypt")) oldCerts else createEmptyMap()
    }

    override fun fetchTimeSyncInfo(ms: Long): TimeSyncInfo {
        return netCore.syncTime(ms)
    }

    override fun fetchLookup(ms: Long): Lookup {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val env = netCore.getEnvInfo(ms)
        // Only the first env entry's base URLs are used, and an empty envList throws
        // IndexOutOfBoundsException here.
        val item = env.envList[0]
        val baseUrls = item.baseUrls
        return fetchLookup(ms, baseUrls)
    }

    override fun reportEvent(method: String, type: Int, status: Int, code: Int, cost: Int, state: String) {}
    override fun fetchDnsServers(ms: Long): List<String> {
        return netCore.getDefaultDnsServers()
    }

    override fun fetchToken(ms: Long): Token {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val clientInfo = netCore.getClientInfo(ms)
        val userInfo = netCore.getUserInfo(ms)
        val httpClient = netCore.getOkHttpForTimeout(ms)
        val tz = TimeZone.getDefault().id
        // The form fields are joined as written. client_info carries the client's jsonForApi text,
        // and force_act is always 0.
        val reqBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "client_id=${clientInfo.did}" +
                "&client_key=${userInfo.apiKey}&client_timezone=$tz" +
                "&force_act=0&client_info=" +
                clientInfo.jsonForApi)
        return netCore.requestApiLowLevel(httpClient, "US", "signin_client", { node -> buildSigninRequest(clientInfo, reqBody, node) }, { parseToken(it) })
    }

    override fun refreshRemoteToken(ms: Long) {}
    private var mConscryptProvider: Provider? = null
    private var mConscryptError: NetCoreException? = null
    /**
     * Once loading has either worked or failed, later calls return the cached provider or rethrow
     * the cached error without trying reflection again.
     */
    override fun getSecurityProvider(): Provider {
            if (mConscryptProvider != null) {
                return mConscryptProvider!!
            }
            if (mConscryptError != null) {
                throw mConscryptError!!
            }
            // Loading is attempted only when the app package is "com.dorsazo.server". In any other
            // package the error is cached and thrown at once.
            if (AppContext.packageName != "com.dorsazo.server") {
                mConscryptError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_CONSCRYPT_NOT_FOUND,
                        "Conscrypt not usable in local impl.")
                throw mConscryptError!!
            }
            return try {
                // The static newProvider is invoked with a null receiver. Any Throwable, a failed
                // cast to Provider included, is wrapped and cached.
                val klass = LocalNetcoreImpl::class.java.classLoader!!.loadClass("com.dorsazo.server.security.ConscryptProvider")
                val method = klass.getDeclaredMethod("newProvider")
                val result = method.invoke(null)
                mConscryptProvider = result as Provider
                result
            } catch (e: Throwable) {
                mConscryptError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_CONSCRYPT_NOT_FOUND,
                        "Conscrypt not usable in local impl.", e)
                throw mConscryptError!!
            }
        }

    override fun fetchConfig(ms: Long): NetCoreConfig {
        return NetCore.getDefaultConfig()
    }

    /**
     * Only the root asset listing is searched. A missing file, a parse failure, or a failure in
     * the BuildConfig override all become ERR_ENV_FILE_ERROR.
     */
    override fun fetchEnvInfo(ms: Long): EnvInfo {
        val cxt = AppContext.context
        val am = cxt.assets
        val assets = am.list("")
        val envfile = "env.json"
        if (assets != null && assets.contains(envfile)) {
            return try {
                val envStr = SystemFiles.readAssetText(am, envfile)
                val envInfo: EnvInfo = JsonUtils.wrap(Json.Default).decodeFromString(EnvInfo.serializer(), envStr)
                overrideEnvFromBuildConfig(envInfo)
            } catch (e: Throwable) {
                throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_ENV_FILE_ERROR, "Can't read env.json!", e)
            }
        }
        throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_ENV_FILE_ERROR,
                "local netcore impl - env.json not found!")
    }

    /**
     * ENV is read from the app's BuildConfig by reflection. A missing class or field, a non-String
     * value, or a null value all leave v null, and then env is returned unchanged.
     */
    private fun overrideEnvFromBuildConfig(env: EnvInfo): EnvInfo {
        var v: String? = null
        try {
            val cls = Class.forName("${AppContext.packageName}.BuildConfig")
            val field = cls.getDeclaredField("ENV")
            v = field.get(null) as String
        } catch (e: Throwable) {
        }
        if (v == null) {
            return env
        }
        return env.pullEnv(v)
    }

    override fun isMethodBlockedRemote(method: String): Boolean {
        return false
    }

    @Throws(NetCoreException::class)
    private fun registerClient(httpClient: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        // The register body is only the client's jsonForApi text, sent under the form content
        // type.
        val reqBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), clientInfo.jsonForApi)
        // The retry setting built from 414 goes with the request, so the fallback in fetchUserInfo
        // sees that code as a NetCoreException.
        val rmConfig = netCore.retryUnlessApiError(414)
        return netCore.requestApiLowLevel(httpClient, "US", "register_client", { node -> buildRegisterRequest(clientInfo, reqBody, node) }, { parseRegisterResponse(it) }, rmConfig)
    }

    @Throws(NetCoreException::class)
    private fun restoreClient(httpClient: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val body = "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}"
        val reqBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body)
        return netCore.requestApiLowLevel(httpClient, "US", "restore_client", { node -> buildRestoreRequest(clientInfo, reqBody, node) }, { parseRestoreResponse(it) })
    }

    /**
     * Base URLs are tried in order, and the first response with a body and at least one usable
     * node wins. When every URL fails, only the error from the last failure is thrown. An empty
     * list, or responses that all lack a body, end in the generic client error below.
     */
    fun fetchLookup(ms: Long, baseUrls: List<String>): Lookup {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        var error: NetCoreException? = null
        val httpClient = netCore.getOkHttpForTimeout(ms)
        for (baseUrl in baseUrls) {
            try {
                val req = Request.Builder().get().url("$baseUrl/get_system_live_nodes").build()
                val rsp = httpClient.newCall(req).execute()
                val body = rsp.body()
                if (body != null) {
                    val lookupBody = body.string()
                    val lookupRst: LookupRst = JsonUtils.wrap(Json.Default).decodeFromString(LookupRst.serializer(), lookupBody)
                    val list = mutableListOf<Lookup.Node>()
                    for ((serviceName, lkNodes) in lookupRst.data) {
                        for (node in lkNodes) {
                            // A node is kept when it has either an ip or a baseUrl, and only nodes
                            // with both empty are skipped.
                            if (TextUtils.isEmpty(node.ip) && TextUtils.isEmpty(node.baseUrl)) {
                                Logger2.W("netcore", null, "LocalNetcoreImpl~ Lookup~ ignore node: $serviceName -> $node")
                                continue
                            }
                            list.add(node.createNode(serviceName))
                        }
                    }
                    if (list.isEmpty()) {
                        // An empty node list is raised as a SerializationException, so it is
                        // classed as an API error and the next base URL is tried.
                        throw SerializationException("Lookup node is empty!")
                    }
                    var delay = Lookup.Delay()
                    // The same body is decoded a second time as FsrcLookupRst to read the delay
                    // settings. An empty FSRC list makes first() throw, which ends up as a client
                    // error.
                    if (lookupRst.data.containsKey("FSRC")) {
                        val testLookupRst: FsrcLookupRst = JsonUtils.wrap(Json.Default).decodeFromString(FsrcLookupRst.serializer(), lookupBody)
                        val delayConfigs = testLookupRst.data["FSRC"]
                        val config = delayConfigs?.first()
                        if (config != null) {
                            var startHr = 0
                            var endHr = 0
                            // Hours are taken only from a range of exactly two values. For
                            // example, [1, 5] gives start 1 and end 5, while [3] leaves both at 0.
                            if (config.range().size == 2) {
                                startHr = config.range()[0]
                                endHr = config.range()[1]
                            }
                            delay = Lookup.Delay(config.minDelay(), config.maxDelay(), startHr, endHr)
                        }
                    }
                    return Lookup(list, delay)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger2.E("LocalNetcoreImpl", t, "Can't fetchLookup use $baseUrl")
                when (t) {
                    is SocketTimeoutException -> {
                        error = NetCoreException(NetCoreException.TYPE_TIMEOUT, 0, "", t)
                    }
                    is SerializationException -> {
                        error = NetCoreException(NetCoreException.TYPE_API, 0, "", t)
                    }
                    is IOException -> {
                        error = NetCoreException(NetCoreException.TYPE_NETWORK, 0, "", t)
                    }
                    else -> {
                        error = NetCoreException(NetCoreException.TYPE_CLIENT, 0, "", t)
                    }
                }
            }
        }
        if (error != null) {
            throw error
        }
        throw NetCoreException(NetCoreException.TYPE_CLIENT, 0,
                "Can't fetchLookup use env.Json!")
    }

    companion object {
        private fun buildRegisterRequest(clientInfo: ClientInfo, body: RequestBody, node: Lookup.Node): Request {
            // Only the register URL carries the did, while the restore and sign-in URLs carry just
            // the client type.
            val url = "${node.baseUrl}/travel/api/register_client/${clientInfo.did}/${clientInfo.type}/"
            return Request.Builder().url(url).post(body).build()
        }

        private fun parseRegisterResponse(body: String?): UserInfo {
            // A null body fails the non-null assertion here, inside the parser.
            return JsonUtils.wrap(Json.Default).decodeFromString(UserInfo.serializer(), body!!)
        }

        private fun buildRestoreRequest(clientInfo: ClientInfo, body: RequestBody, node: Lookup.Node): Request {
            val url = "${node.baseUrl}/travel/api/restore_client/${clientInfo.type}/"
            return Request.Builder().url(url).post(body).build()
        }

        private fun parseRestoreResponse(body: String?): UserInfo {
            return JsonUtils.wrap(Json.Default).decodeFromString(UserInfo.serializer(), body!!)
        }

        private fun buildSigninRequest(clientInfo: ClientInfo, body: RequestBody, node: Lookup.Node): Request {
            val url = "${node.baseUrl}/travel/api/signin_client/${clientInfo.type}/"
            return Request.Builder().url(url).post(body).build()
        }

        private fun parseToken(body: String?): Token {
            return JsonUtils.wrap(Json.Default).decodeFromString(Token.serializer(), body!!)
        }

        /**
         * Each call returns a new mutable map, so callers do not share one instance.
         */
        fun createEmptyMap(): HashMap<String, X509Certificate> {
            return HashMap()
        }
    }

    @Throws(NetCoreException::class)
    protected open fun getMacAddress(from: String): String {
        val mac = when (from) {
            "wlanMac" -> SystemFiles.readMac("wlan0")
            else -> SystemFiles.readMac("eth0")
        }
        if (mac == null) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Can't get mac!")
        }
        return mac
    }

    init {
        netCore = mNetCore
        // The resolvers are built from the default DNS servers fetched once, while fetchDnsServers
        // asks netCore again on every call.
        netCores = mNetCore.getDnsServersFrom(mNetCore.getDefaultDnsServers())
    }
}
