/*
 * Central network gateway: a singleton that waits for a backend implementation (local,
 * server-hosted or IPC, picked by updateImpl) and then serves cached environment, lookup, client,
 * user, token and time-sync data through it, persisting copies in HistoryStore. API calls go
 * through executeWithRetry, which builds a request per lookup node, walks the nodes while a
 * RetryPolicy allows, refreshes the token on rejected auth and maps every failure to
 * NetCoreException. The shared OkHttp client resolves names via resolveDomain and trusts system
 * plus custom CA certificates through CertVerifier, whose checks also consult the synced clock.
 * Every call into the implementation first blocks on readyLatch, which opens only after
 * initNetCore has run on the main thread. Change notifications from the implementation arrive as a
 * bitmask in dataChanged, which refetches the flagged items, clears dependent caches and forwards
 * the mask to listeners.
 */
package com.dorsazo.net

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ConditionVariable
import android.os.RemoteException
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.util.Log
import app.core.IoUtils
import app.core.Logger2
import app.core.NetworkMonitor
import app.core.ObserverList
import app.core.StringUtils
import app.dns.DnsCache
import app.dns.HttpDns
import app.dns.MapDns
import app.dns.NormalDns
import app.dorsazo.client.HistoryStore
import app.core.BaseService
import app.dns.DnsResolver
import app.dorsazo.client.DorsazoServerClient
import app.json.JsonUtils
import app.util.CachedValue
import app.util.NetUtils
import app.util.NtpClient
import com.dorsazo.player.base.app.AppContext
import com.dorsazo.data.ApiResponse
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import java.io.EOFException
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

class NetCore private constructor() {
    /**
     * Contract each backend fulfils; NetCore calls fetch methods with the caller's timeout on
     * demand and with timeout 0 from dataChanged, and init hands over dataListener so the backend
     * can report progress bitmasks and connection state.
     */
    interface NetCoreImpl {
        fun init(context: Context, listener: TransferListener)
        fun stop()
        fun reportEvent(name: String, block: Int, code: Int, subCode: Int, delay: Int, extra:String)
        fun resolveCaCerts(cacheMap: Map<String, X509Certificate>): Map<String, X509Certificate>
        @Throws(NetCoreException::class)
        fun fetchEnvInfo(timeout: Long): EnvInfo
        @Throws(RemoteException::class, NetCoreException::class)
        fun fetchLookup(timeout: Long): Lookup
        @Throws(RemoteException::class, NetCoreException::class, IllegalAccessException::class)
        fun fetchClientInfo(timeout: Long): ClientInfo
        @Throws(RemoteException::class, NetCoreException::class)
        fun fetchUserInfo(timeout: Long): UserInfo
        @Throws(RemoteException::class, NetCoreException::class)
        fun fetchToken(timeout: Long) : Token
        @Throws(NetCoreException::class)
        fun fetchTimeSyncInfo(timeout: Long) : TimeSyncInfo
        @Throws(NetCoreException::class)
        fun getSecurityProvider(): Provider
        @Throws(NetCoreException::class)
        fun fetchConfig(timeout: Long): NetCoreConfig
        @Throws(RemoteException::class, NetCoreException::class)
        fun fetchDomainLookup(timeout: Long, domain: String) : DnsInfo
        @Throws(NetCoreException::class)
        fun fetchDnsServers(timeout: Long) : List<String>
        @Throws(RemoteException::class, NetCoreException::class)
        fun refreshRemoteToken(timeout: Long)
        fun isBlocked(method: String): Boolean
        fun isMethodBlockedRemote(method: String): Boolean
    }

    /**
     * Default ResponseCallback used by executeWithRetry: instead of failing, it parks the calling
     * thread for as long as the method is reported blocked; dataChanged calls wakeWaiters when bit
     * 0x80 arrives so waiters recheck at once.
     */
    private class BlockHandler constructor(private val netCore: NetCore) : ResponseCallback {
        private val monitor = Object()

        override fun onResponse(method: String) {
            // Waits until the method is no longer blocked, woken up early by wakeWaiters()
            while (netCore.isMethodBlocked(method)) {
                synchronized(monitor) {
                    // Waits at most 600000 ms (ten minutes) per round, so a blocked method is
                    // rechecked even if no wake-up notification ever comes.
                    monitor.wait(600000)
                }
            }
        }

        fun wakeWaiters() {
            synchronized(monitor) {
                monitor.notifyAll()
            }
        }
    }

    companion object {
        /**
         * Directory of persisted CA certificates; readLocalCaCerts and saveLocalCaCerts both treat
         * every ".pem" file here as one certificate named by its file name.
         */
        private val cacheDir = File(AppContext.context().filesDir, "cas")
        private val defaultConfig = NetCoreConfig("body",false,false)
        /**
         * Only these Build.MODEL values may derive a device id from the CPU serial; getCpuDeviceId
         * and isSupportedModel check membership exactly and case-sensitively.
         */
        private val supportedModels = arrayOf("Lenovo_3399","st-yh3399-01","st-rk3328-01")

        /**
         * Default retry rule: a client-side time-not-synced error and an API error with the exact
         * message "Process logic error" are retried, any other client or API error stops the loop,
         * and every remaining type (network, server, HTTP and so on) is retried on the next node.
         */
        private fun isRetryableError(l: NetCoreException): Boolean {
            if (l.type == NetCoreException.TYPE_CLIENT && l.code == NetCoreException.ERR_TIME_NOT_SYNC) {
                return true
            }
            if (l.type == NetCoreException.TYPE_API && l.msg == "Process logic error") {
                return true
            }
            return l.type != NetCoreException.TYPE_CLIENT && l.type != NetCoreException.TYPE_API
        }
        /**
         * Default errorHandler for callApi, executeWithRetry and requestApiLowLevel.
         */
        private val retryFilter = RetryPolicy { l -> isRetryableError(l) }

        /**
         * Alternative block handling: rather than waiting as BlockHandler does, it fails
         * immediately with ERR_DELAY_API carrying the method name.
         */
        private fun checkMethodNotBlocked(it: String) {
            if (getInstance().isMethodBlocked(it)) {
                throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_DELAY_API, it)
            }
        }
        /**
         * Handed out by getBlockDefaultHandler so a thread can opt into fail-fast behaviour
         * through setBlockHandler.
         */
        private val blockChecker = ResponseCallback { s -> checkMethodNotBlocked(s) }
        private val lazyNetCore = lazy { NetCore() }
        /**
         * Building BlockHandler resolves lazyNetCore, so initialising the companion creates the
         * NetCore instance; lazyNetCore must stay declared above this line or it would still be
         * null here.
         */
        private val blockHandler: ResponseCallback = BlockHandler(getNetCore())
        private var lastHost = ""

        private fun getNetCore(): NetCore {
            return lazyNetCore.value
        }

        /**
         * Sanity window for the device clock in epoch milliseconds, lower bound inclusive and
         * upper bound exclusive; checkTimeSync throws CertTimeException when
         * System.currentTimeMillis falls outside it.
         */
        fun isValidTimestamp(timestamp: Long): Boolean {
            return 1562816473000L <= timestamp && timestamp < 2524579200001L
        }

        /**
         * getInstance, get and instance all return the same lazily created singleton.
         */
        @JvmStatic
        fun getInstance(): NetCore {
            return getNetCore()
        }

        @JvmStatic
        fun get(): NetCore = getNetCore()

        val instance: NetCore
            @JvmName("instanceValue") get() = getNetCore()

        fun getCacheDir(): File {
            return cacheDir
        }

        fun getDefaultConfig() : NetCoreConfig {
            return defaultConfig
        }

        @JvmStatic
        fun getBlockDefaultHandler(): ResponseCallback {
            return blockChecker
        }

        /**
         * Parses each ".pem" file in the cache directory as an X.509 certificate keyed by its file
         * name without the suffix; files that fail to parse are silently left out.
         */
        private fun readLocalCaCerts(): Map<String, X509Certificate> {
            val factory = CertificateFactory.getInstance("X.509")
            val map = HashMap<String, X509Certificate>()
            val files = getCacheDir().listFiles(FileFilter { file -> file.name.endsWith(".pem") })
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    try {
                        val certificate = FileInputStream(file).use { stream ->
                            factory.generateCertificate(stream) as X509Certificate
                        }
                        map[file.name.replace(".pem", "")] = certificate
                    } catch (e: Throwable) {
                        // unreadable cert files are skipped
                    }
                }
            }
            // Built-in certificates are used only when the directory holds no ".pem" files at all,
            // so once any file exists the result comes from disk alone.
            if (files == null || files.isEmpty()) {
                map.putAll(CaCertStore.builtinCerts())
            }
            return map
        }

        /**
         * Walks the cause chain, at most 20 links, looking for an ENETUNREACH errno or a
         * ConnectException saying "Network is unreachable"; either classifies the failure as a
         * local network problem, while anything else counts as the server refusing the connection.
         */
        private fun toConnectError(e: ConnectException): NetCoreException {
            var remaining = 20
            var cause: Throwable? = e
            while (remaining-- > 0 && cause != null) {
                if (cause is ErrnoException && cause.errno == OsConstants.ENETUNREACH) {
                    return NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_UNREACH, "", e, null)
                }
                if (cause is ConnectException && (cause.message ?: "").contains("Network is unreachable")) {
                    return NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_UNREACH, "", e, null)
                }
                cause = cause.cause
            }
            return NetCoreException(NetCoreException.TYPE_SERVER, NetCoreException.ERR_CONNECT_REFUSED, "", e, null)
        }

        /**
         * Finds the first /proc/cpuinfo line containing both "Serial" and ":" and returns the
         * trimmed text after the colon; for example "Serial\t\t: 00ab" yields "00ab", while a line
         * with a second colon splits into three parts and yields null.
         */
        private fun readCpuSerial(): String? {
            val cpuInfo = StringUtils.readFile("/proc/cpuinfo") ?: return null
            val line = cpuInfo.split("\n").firstOrNull { it.contains("Serial") && it.contains(":") } ?: return null
            val parts = line.split(":")
            if (parts.size != 2) {
                return null
            }
            return parts[1].trim()
        }

        /**
         * Mirrors the given map onto disk: files whose name is not a key are deleted, files whose
         * name is a key are kept untouched, and only keys without a file are written.
         */
        private fun saveLocalCaCerts(map: Map<String, X509Certificate>) {
            Logger2.d("NetCore", null) { "saveLocalCaCerts: ${map.keys}" }
            val pending = HashMap(map)
            val files = getCacheDir().listFiles(FileFilter { file -> file.name.endsWith(".pem") }) ?: arrayOf()
            for (file in files) {
                val name = file.name.replace(".pem", "")
                // An existing file with a matching name is not rewritten even if the certificate
                // object differs.
                if (map.containsKey(name)) {
                    pending.remove(name)
                } else if (!file.delete()) {
                    Logger2.e("NetCore", null) { "Can't delete old ca cert: $file" }
                }
            }
            // Nothing new to write once stale files are removed, so the directory is never created
            // needlessly.
            if (pending.isEmpty()) {
                return
            }
            for ((key, value) in pending) {
                var stream: FileOutputStream? = null
                try {
                    val encoded = value.encoded
                    val file = File(getCacheDir(), "$key.pem")
                    val parentFile = file.parentFile!!
                    // If the directory or the file cannot be created this certificate is skipped;
                    // write errors are swallowed too, so a failed save only means it is fetched
                    // again next time.
                    if (!parentFile.exists() && !parentFile.mkdirs() || !file.exists() && !file.createNewFile()) {
                        continue
                    }
                    stream = FileOutputStream(file)
                    stream.write(encoded)
                } catch (e: Throwable) {
                } finally {
                    IoUtils.closeQuietly(stream)
                }
            }
        }

        /**
         * Maps a file name suffix to a MIME type for multipart uploads; matching is case-sensitive
         * and first match wins, so "a.gtar" hits the gtar branch before ".tar", and an unknown
         * suffix such as "A.PNG" returns null without parsing.
         */
        @JvmStatic
        fun getMediaType(name: String): MediaType? {
            val type = when {
                name.endsWith(".3gp") -> "video/3gpp"
                name.endsWith(".avi") -> "video/x-msvideo"
                name.endsWith(".bmp") -> "application/x-MS-bmp"
                name.endsWith(".doc") -> "application/msword"
                name.endsWith(".exe") -> "application/octet-stream"
                name.endsWith(".gif") -> "image/gif"
                name.endsWith(".gps") -> "application/x-gps"
                name.endsWith(".gtar") -> "application/x-gtar"
                name.endsWith(".gz") -> "application/x-gzip"
                name.endsWith(".htm") || name.endsWith(".html") -> "text/html"
                name.endsWith(".ico") -> "application/octet-stream"
                name.endsWith(".jar") -> "application/java-archive"
                name.endsWith(".jpeg") || name.endsWith(".jpg") -> "image/jpeg"
                name.endsWith(".mid") || name.endsWith(".midi") -> "audio/midi"
                name.endsWith(".mif") -> "application/x-mif"
                name.endsWith(".mov") -> "video/quicktime"
                name.endsWith(".mp3") -> "audio/x-mpeg"
                name.endsWith(".mp4") -> "video/mp4"
                name.endsWith(".mpe") || name.endsWith(".mpeg") -> "video/mpeg"
                name.endsWith(".pdf") -> "application/pdf"
                name.endsWith(".png") || name.endsWith(".pnz") -> "image/png"
                name.endsWith(".rar") -> "application/x-rar-compressed"
                name.endsWith(".rm") || name.endsWith(".rmvb") -> "audio/x-pn-realaudio"
                name.endsWith(".sis") -> "application/vnd.symbian.install"
                name.endsWith(".svg") -> "image/svg-xml"
                name.endsWith(".swf") || name.endsWith(".swfl") -> "application/x-shockwave-flash"
                name.endsWith(".tar") || name.endsWith(".taz") -> "application/x-tar"
                name.endsWith(".ttf") -> "application/octet-stream"
                name.endsWith(".txt") -> "text/plain"
                name.endsWith(".vcd") -> "application/x-cdlink"
                name.endsWith(".wav") -> "audio/x-wav"
                name.endsWith(".wma") -> "audio/x-ms-wma"
                name.endsWith(".wmv") -> "audio/x-ms-wmv"
                name.endsWith(".x-gzip") -> "application/x-gzip"
                name.endsWith(".xml") -> "text/xml"
                name.endsWith(".zip") -> "application/zip"
                else -> return null
            }
            return MediaType.parse(type)
        }

        /**
         * Translates low-level I/O failures into NetCoreException type/code pairs used by the
         * retry policies; existing NetCoreException instances pass through unchanged.
         */
        fun toNetError(e: IOException): NetCoreException {
            return when {
                // Checked before any type test because certificate clock failures arrive wrapped,
                // typically inside an SSL exception, and must surface as ERR_TIME_NOT_SYNC rather
                // than a generic SSL error.
                e.cause is CertTimeException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_TIME_NOT_SYNC, NetCoreException.codeName(NetCoreException.ERR_TIME_NOT_SYNC), e, null)
                e is NetCoreException -> e
                e is SocketTimeoutException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_SOCKET_TIMEOUT, "", e, null)
                e is ConnectException -> toConnectError(e)
                e is NoRouteToHostException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_DNS_FAILED, "", e, null)
                e is EOFException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_EOF_UNEXCEPTED, "", e, null)
                e is FileNotFoundException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_MEDIA_NOT_FOUND, "", e, null)
                e is MalformedURLException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_MALFORMED_URL, "", e, null)
                e is ProtocolException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_PROTOCOL, "", e, null)
                e is SSLHandshakeException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_SSL_HANDSHAKE, "", e, null)
                e is SSLKeyException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_SSL_KEY, "", e, null)
                e is SSLPeerUnverifiedException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_SSL_PEER_UNVERIFIED, "", e, null)
                e is SSLProtocolException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_SSL_PROTOCOL, "", e, null)
                e is SSLException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_SSL, "", e, null)
                e is UnsupportedEncodingException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.ERR_UNSUPPORTED_ENCODING, "", e, null)
                e is UnknownHostException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_UNKNOW_HOST, "", e, null)
                // ConnectException and NoRouteToHostException are SocketException subclasses and
                // the specific SSL exceptions extend SSLException, so those branches must stay
                // above the broader ones.
                e is SocketException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_SOCKET, "", e, null)
                else -> NetCoreException(NetCoreException.TYPE_HTTP, 0, "", e, null)
            }
        }

        /**
         * Builds "c_01_" + CPU type + "_" + serial; for a supported model containing "3328" with
         * serial "00ab" the id is "c_01_02_00ab", while an unsupported model throws
         * IllegalAccessException and an unreadable serial throws IllegalStateException.
         */
        @Throws(IllegalAccessException::class)
        fun getCpuDeviceId(): String {
            val model = Build.MODEL
            if (!supportedModels.contains(model)) {
                throw IllegalAccessException("Must use wifi mac!!!")
            }
            val serial = readCpuSerial() ?: throw IllegalStateException("Can't read cpu id")
            val cpuType = if (model.contains("3399")) {
                "01"
            } else if (model.contains("3328")) {
                "02"
            } else {
                throw IllegalArgumentException("Unknown cpu model")
            }
            return "c_01_" + cpuType + "_" + serial
        }

        fun isSupportedModel(): Boolean {
            return supportedModels.contains(Build.MODEL)
        }
    }

    /**
     * Single object serving as both trust manager and hostname verifier for every client built
     * from buildOkHttp.
     */
    private val certVerifier = CertVerifier()
    private lateinit var mNetCoreImpl : NetCoreImpl
    private var forceLocalImpl = false
    private var cachedCaCerts : Map<String, X509Certificate>? = null
    /**
     * OkHttp name resolution is routed through lookupDns, and therefore through resolveDomain's
     * cache and the backend's domain lookup.
     */
    private val dnsResolver = Dns { hostname -> lookupDns(hostname!!) }
    private val logInterceptor : NetLogInterceptor
    /**
     * Built on first use; building calls installSecurityProvider, which waits on readyLatch, so
     * the first request can block for up to 30 seconds.
     */
    private val mOkHttp: OkHttpClient by lazy { buildOkHttp() }
    /**
     * Each CachedValue holds the in-memory copy of one item; the matching HistoryStore keys
     * ("netcore_env", "netcore_lookup" and so on) hold the persisted copy that load methods fall
     * back to.
     */
    private val envCache = CachedValue<EnvInfo>()
    private val lookupCache = CachedValue<Lookup>()
    private val spareCache = CachedValue<Any>()
    private val clientCache = CachedValue<ClientInfo>()
    private val userCache = CachedValue<UserInfo>()
    private val tokenCache = CachedValue<Token>()
    private val timeSyncCache = CachedValue<TimeSyncInfo>()
    private val dnsCache = CachedValue<List<String>>()
    /**
     * Last connection state from the backend; onStateChanged uses it to drop repeated
     * notifications.
     */
    private var connState = FatalError.EMPTY
    /**
     * Opened once by initNetCore; every path that touches mNetCoreImpl waits on it first, mostly
     * with a 30 second limit.
     */
    private val readyLatch = ConditionVariable(false)
    private val store = HistoryStore.getInstance()
    /**
     * Notified on the main thread path only; addListener asserts the main thread.
     */
    private val listeners = ObserverList<TransferListener>()
    private val serverPkgListener = BaseService.ServerPackageListener { onServerPkgChanged(0) }
    /**
     * localDnsCache keeps backend lookup results until they expire; hostOverrides maps lookup node
     * hosts to their fixed IPs and is appended to every resolver list built by getDnsServersFrom.
     */
    private val localDnsCache = DnsCache()
    private val hostOverrides = MapDns()
    private var config = defaultConfig
    /**
     * Per-thread replacement for the block callback used in executeWithRetry; unset means the
     * shared BlockHandler.
     */
    private val blockHandlerOverride = ThreadLocal<ResponseCallback>()
    /**
     * Bridge handed to the backend: progress bitmasks go to dataChanged and connection state to
     * onStateChanged.
     */
    private val dataListener = object : TransferListener {
        override fun onProgress(i: Int) {
            dataChanged(i)
        }
        override fun onComplete(error: FatalError) {
            onStateChanged(error)
        }
    }
    private val defaultDnsServers = listOf("dns://223.5.5.5","dns://223.6.6.6",
        "http://119.29.29.29", "http://182.254.116.116",
        "dns://180.76.76.76", "dns://221.11.1.67")
    /**
     * Reapplies logging level and trust-all flag whenever the app context reports a change.
     */
    private val appListener = object : AppContext.Listener {
        override fun onChanged() {
            applyConfig()
        }
    }

    /**
     * Logging starts at BODY level until applyConfig runs and lowers it according to config.
     */
    init {
        val httpLog = NetLogInterceptor()
        httpLog.setLevel(NetLogInterceptor.Level.BODY)
        logInterceptor = httpLog

        // Initialisation is posted to the main thread, so readyLatch stays closed and backend
        // calls wait until that runnable has run.
        DorsazoServerClient.runOnMainThread { initNetCore() }
    }

    /**
     * Builds host-to-IP overrides from lookup nodes that carry an ip; nodes with an empty ip or an
     * unparsable baseUrl are skipped, and when two nodes share a host the later one wins.
     */
    private fun applyLookupIps(lookup: Lookup) {
        val map = HashMap<String, String>()
        for (node in lookup.nodes) {
            if (!TextUtils.isEmpty(node.ip)) {
                val url = HttpUrl.parse(node.baseUrl) ?: continue
                map[url.host()] = node.ip
            }
        }
        hostOverrides.loadMappings(map)
    }

    /**
     * Must not run on the main thread; a null result from the cache is reported as a timeout.
     */
    @Throws(NetCoreException::class)
    fun getClientInfo(timeout: Long = 30 * 1000L): ClientInfo {
        StringUtils.assertNotMainThread()
        return this.clientCache.getOrLoad(timeout) { loadClientInfo(timeout) }
                ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun getEnvInfo(timeout: Long): EnvInfo {
        StringUtils.assertNotMainThread()
        return this.envCache.getOrLoad(timeout) { loadEnvInfo(timeout) } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    /**
     * Timeout -2 reads only the persisted lookup without contacting the backend, and -3 drops the
     * in-memory copy and reloads with the 30 second default.
     */
    @Throws(NetCoreException::class)
    fun getLookup(timeout: Long = 30 * 1000L): Lookup {
        StringUtils.assertNotMainThread()
        var newTimeout = timeout
        if (newTimeout == -2L) {
            return store.read("netcore_lookup", store.codecOf(Lookup.serializer())) ?:
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        if (newTimeout == -3L) {
            this.lookupCache.clear()
            newTimeout = 30 * 1000L
        }
        return this.lookupCache.getOrLoad(newTimeout) { loadLookup(newTimeout) } ?:
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun getTimeSyncInfo(timeout: Long = 30 * 1000L) : TimeSyncInfo {
        StringUtils.assertNotMainThread()
        return this.timeSyncCache.getOrLoad(timeout) { loadTimeSyncInfo(timeout) }
                ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    /**
     * Timeout -2 returns only the persisted token, failing with a timeout error when none is
     * stored; any other value goes through the cache and loadToken.
     */
    @Throws(NetCoreException::class)
    fun getToken(timeout: Long = 30 * 1000L) : Token {
        StringUtils.assertNotMainThread()
        return if (timeout == -2L) {
            store.read("netcore_token", store.codecOf(Token.serializer())) ?:
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        } else {
            tokenCache.getOrLoad(timeout) { loadToken(timeout) }
                    ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
    }

    /**
     * Same -2 convention as getToken: persisted copy only, otherwise cache then loadUserInfo.
     */
    @Throws(NetCoreException::class)
    fun getUserInfo(timeout: Long): UserInfo {
        StringUtils.assertNotMainThread()
        return if (timeout == -2L) {
            store.read("netcore_user", store.codecOf(UserInfo.serializer())) ?:
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        } else {
            userCache.getOrLoad(timeout) { loadUserInfo(timeout) }
                    ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
    }

    fun getDnsServersFrom(servers: List<String>): List<DnsResolver> {
        val list = ArrayList<DnsResolver>()
        for (server in servers) {
            if (server.startsWith("http://")) {
                val domain = server.substring(7)
                list.add(HttpDns(domain))
            } else if (server.startsWith("dns://")) {
                val dns = server.substring(6)
                list.add(NormalDns(dns))
            }
        }
        list.add(hostOverrides)
        return list
    }

    /**
     * Delegates to the backend once ready; times out after 30 seconds if initialisation has not
     * finished.
     */
    @Throws(NetCoreException::class)
    fun getSecurityProvider(): Provider {
        if (!this.readyLatch.block(30 * 1000L)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return this.mNetCoreImpl.getSecurityProvider()
    }

    /**
     * Registers the backend provider at the top of the JCA provider list; failure to obtain it is
     * ignored so the platform providers remain in effect.
     */
    fun installSecurityProvider() {
        try {
            val provider = getSecurityProvider()
            val existProvider = Security.getProvider(provider.name)
            // Already installed as this very instance, so the list is left untouched.
            if (existProvider === provider) {
                return
            }
            if (existProvider != null) {
                Security.removeProvider(existProvider.name)
            }
            // A provider with the same name must be removed first because insertProviderAt does
            // nothing when the name is already registered.
            Security.insertProviderAt(provider, 1)
        } catch (e: NetCoreException) {
        }
    }

    /**
     * Asks the backend to refresh the token remotely, then drops both the persisted and the cached
     * token so the next getToken loads the new one.
     */
    @Throws(RemoteException::class, NetCoreException::class)
    fun refreshToken() {
        if (!this.readyLatch.block(30 * 1000L)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        this.mNetCoreImpl.refreshRemoteToken(30 * 1000L)
        this.store.remove("netcore_token")
        this.tokenCache.clear()
    }

    fun getCaCerts(): Map<String, X509Certificate> {
        return getCaCerts(false)
    }

    /**
     * Double-checked lazy load of the CA map; refresh true rebuilds it even when cached, which
     * dataChanged requests for bit 0x100.
     */
    private fun getCaCerts(refresh: Boolean): Map<String, X509Certificate> {
        // Waits without a time limit because resolveCaCerts needs an initialised backend.
        this.readyLatch.block()
        if (this.cachedCaCerts == null || refresh) {
            synchronized(this) {
                if (this.cachedCaCerts == null || refresh) {
                    val local = readLocalCaCerts()
                    val resolved = this.mNetCoreImpl.resolveCaCerts(local)
                    // The backend may add or drop certificates; disk is rewritten only when the
                    // key sets differ, so same-named certificates with new content are not saved.
                    if (local.keys != resolved.keys) {
                        saveLocalCaCerts(resolved)
                    }
                    this.cachedCaCerts = resolved
                }
            }
        }
        return this.cachedCaCerts!!
    }

    /**
     * Retries everything except type 1 errors and API status errors (type 6, as produced in
     * executeWithRetry) whose code equals apiCode; for apiCode 403, an API error with code 403
     * stops while one with code 500 moves on to the next node.
     */
    fun retryUnlessApiError(apiCode: Int): RetryPolicy {
        return RetryPolicy { e -> e.type != 1 && (e.type != 6 || e.code != apiCode) }
    }

    /**
     * The 30 second default returns the shared client; other values derive a client via
     * newBuilder, which keeps the shared connection pool, DNS, TLS setup and interceptors but
     * changes all three timeouts.
     */
    fun getOkHttpForTimeout(timeout: Long = 30 * 1000L): OkHttpClient {
        if (timeout == 30 * 1000L) {
            return mOkHttp
        }
        return mOkHttp.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * Sends a JSON-RPC style form post to the named node group; client info is fetched once up
     * front while the request itself is rebuilt per node attempt.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> callApi(node: String, path: String, method: String, param: String, parser: DataParser<T>,
                errorHandler: RetryPolicy = retryFilter) : T {
        val contentType = MediaType.parse("application/x-www-form-urlencoded")
        val clientInfo = getClientInfo()
        val jsonForApi = clientInfo.jsonForApi
        return executeWithRetry(getOkHttpForTimeout(), node, method, RequestBuilder { target ->
            buildJsonRequest(clientInfo, method, jsonForApi, param, contentType, path, target)
        }, parser, errorHandler) as T
    }

    /**
     * Produces a body "data={...}" carrying id, method, client_info, auth and params; param is
     * inserted verbatim between the brackets, so callers pass already-encoded JSON values, comma
     * separated when there are several.
     */
    private fun buildJsonRequest(clientInfo: ClientInfo, method: String, clientJson: String, param: String,
                                 contentType: MediaType?, path: String, node: Lookup.Node): Request {
        val id = SystemClock.uptimeMillis()
        // Fetched per build, so after refreshToken on a rejected token the retry carries the new
        // token.
        val token = getToken()
        val auth = "{\"auth_id\":\"" + clientInfo.did + "\", \"auth_token\":\"" + token.authToken +
                "\", \"client_type\":\"" + clientInfo.type + "\", \"device_type\":\"" + clientInfo.dType +
                "\", \"client_version\":\"" + clientInfo.version + "\"}"
        val body = RequestBody.create(contentType,
                "data={\"id\":" + id + ", \"method\":\"" + method + "\", \"client_info\":" + clientJson +
                        ", \"auth\":" + auth + ", \"params\":[" + param + "]}")
        return Request.Builder().url(node.baseUrl + path).post(body).build()
    }

    /**
     * Multipart variant: auth and client fields travel as separate form parts, followed by the
     * caller's parts wrapped by NetLogInterceptor.withLogging.
     */
    private fun buildFormRequest(clientInfo: ClientInfo, parts: List<MultipartBody.Part>, path: String,
                                 node: Lookup.Node): Request {
        val token = getToken()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_info", clientInfo.jsonForApi)
                .addFormDataPart("client_type", clientInfo.type)
                .addFormDataPart("device_type", clientInfo.dType)
                .addFormDataPart("auth_id", clientInfo.did)
                .addFormDataPart("auth_token", token.authToken)
        for (part in parts) {
            builder.addPart(NetLogInterceptor.withLogging(part, false))
        }
        return Request.Builder().url(node.baseUrl + path).post(builder.build()).build()
    }

    /**
     * Runs one API call across the lookup nodes for nodeName in the order sortNodeOf returns; each
     * failure is recorded on RetryState and the node, then errorHandler decides between throwing
     * and moving to the next node, and the last error is thrown when every node has failed.
     */
    @Throws(NetCoreException::class)
    fun executeWithRetry(
        okHttp: OkHttpClient,
        nodeName: String,
        retryOnKey: String,
        request: RequestBuilder,
        parser: DataParser<*>,
        errorHandler: RetryPolicy = retryFilter
    ) : Any? {
        if (!this.readyLatch.block(30 * 1000L)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        // Collects the outcome of this call for the backend; each exit path reports either success
        // or the error through it.
        val state = RetryState(retryOnKey, mNetCoreImpl)
        if (blockedByServer(retryOnKey)) {
            val e = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_BLOCKED, "Api $retryOnKey blocked by DorsazoServer!")
            state.onRequestError(e)
            throw e
        }
        // The default BlockHandler waits while the method is blocked; a thread override such as
        // the fail-fast checker throws instead, aborting before any node is tried.
        val callback = blockHandlerOverride.get() ?: blockHandler
        callback.onResponse(retryOnKey)
        // retryOnKey serves both as the method name for blocking checks and as the key nodes use
        // to rank and record errors.
        val nodes = getLookup().sortNodeOf(nodeName, retryOnKey)
        if (nodes.isEmpty()) {
            val e = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_NODE_NOT_FOUND, "No node for $nodeName")
            state.onRequestError(e)
            throw e
        }
        // Only https nodes are used when http api is disabled and one is available
        val onlyHttps = config.disableHttpApi &&
            nodes.any { node -> node.baseUrl.startsWith("https://") }
        var lastError : NetCoreException? = null
        var retried = false
        // Each node gets one attempt, ended by break on a retryable error; continue repeats the
        // same node only for the single token-refresh retry.
        for (node in nodes) {
            if (onlyHttps && !node.baseUrl.startsWith("https://")) {
                continue
            }
            while (true) {
                val httpRequest = try {
                    request.build(node)
                } catch (e: NetCoreException) {
                    state.onRequestError(e)
                    throw e
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val ne = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_IMPL_BUG, NetCoreException.codeName(NetCoreException.ERR_IMPL_BUG), e, null)
                    state.onRequestError(ne)
                    throw ne
                }
                // Only IOException is mapped through toNetError and may be retried; any other
                // throwable is treated as an implementation bug and thrown immediately.
                val response = try {
                    val r = okHttp.newCall(httpRequest).execute()
                    state.onHttpSuccess()
                    r
                } catch (e: IOException) {
                    val err = toNetError(e)
                    lastError = err
                    state.onRequestError(err)
                    if (!errorHandler.shouldRetry(err)) {
                        throw err
                    }
                    node.reportHttpError(retryOnKey)
                    break
                } catch (e: Throwable) {
                    val err = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_IMPL_BUG, NetCoreException.codeName(NetCoreException.ERR_IMPL_BUG), e, null)
                    state.onRequestError(err)
                    throw err
                }

                // Non-200 responses become type 5 errors whose code is the HTTP status and whose
                // message and extra data are the body, for example status 502 gives code 502.
                if (response.code() != 200) {
                    val body = response.body()?.string() ?: ""
                    val err = NetCoreException(5, response.code(), body, null, body)
                    lastError = err
                    state.onResponseError(err)
                    if (!errorHandler.shouldRetry(err)) {
                        throw err
                    }
                    node.reportServerError(retryOnKey)
                    break
                }

                // An absent body counts as an API-level failure.
                val bodyNonNull = response.body()?.string()
                if (bodyNonNull == null) {
                    val err = NetCoreException(NetCoreException.TYPE_API, 0, "Response is empty")
                    lastError = err
                    state.onResponseError(err)
                    if (!errorHandler.shouldRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                    break
                }

                // The envelope is decoded first only to read status, code and message; the full
                // body is handed to the caller's parser afterwards.
                val apiResponse = try {
                    JsonUtils.wrap(Json.Default).decodeFromString(ApiResponse.serializer(), bodyNonNull)
                } catch (e: Throwable) {
                    val err = NetCoreException(NetCoreException.TYPE_API, 0, e.message ?: "", e, bodyNonNull)
                    lastError = err
                    state.onResponseError(err)
                    if (!errorHandler.shouldRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                    break
                }

                if (apiResponse.status == "error") {
                    // Codes 415 and 416 are treated as token rejection; every other error code
                    // follows the normal retry policy.
                    if (apiResponse.code != 415 && apiResponse.code != 416) {
                        val err = NetCoreException(6, apiResponse.code, apiResponse.message, null, bodyNonNull)
                        lastError = err
                        state.onResponseError(err)
                        if (!errorHandler.shouldRetry(err)) {
                            throw err
                        }
                        node.reportApiError(retryOnKey)
                        break
                    }
                    // Token rejected: refresh it and retry once
                    refreshToken()
                    // Recorded as lastError so that, if no later node succeeds, the rejection is
                    // what the caller sees.
                    val err = NetCoreException(6, apiResponse.code, apiResponse.message, null, bodyNonNull)
                    lastError = err
                    state.onResponseError(err)
                    // retried is shared by all nodes, so one call refreshes and repeats at most
                    // once in total; a second rejection moves on to the next node without another
                    // refresh.
                    if (!retried) {
                        retried = true
                        continue
                    }
                    break
                }

                // A parser failure is reported as a client implementation error and goes through
                // errorHandler like any other error.
                try {
                    val result = parser.parse(bodyNonNull)
                    state.onSuccess()
                    return result
                } catch (e: Throwable) {
                    val err = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_IMPL_BUG, e.message ?: "", e, bodyNonNull)
                    lastError = err
                    state.onResponseError(err)
                    if (!errorHandler.shouldRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                }
            }
        }
        throw lastError!!
    }

    /** executeWithRetry for the impls' own requests (register, restore, sign in): the body parsed into T. */
    @Suppress("UNCHECKED_CAST")
    fun <T> requestApiLowLevel(okHttp: OkHttpClient, nodeName: String, method: String, request: RequestBuilder,
                               parser: DataParser<T>, errorHandler: RetryPolicy = retryFilter): T {
        return executeWithRetry(okHttp, nodeName, method, request, parser, errorHandler) as T
    }

    /**
     * Multipart counterpart of callApi; client info is fetched once and the form is rebuilt for
     * each node attempt.
     */
    @Throws(NetCoreException::class)
    fun callApiWithParts(node: String, method: String, path: String, parts: List<MultipartBody.Part>,
                         parser: DataParser<*>, errorHandler: RetryPolicy) : Any? {
        val clientInfo = getClientInfo()
        return executeWithRetry(getOkHttpForTimeout(), node, method, RequestBuilder { target ->
            buildFormRequest(clientInfo, parts, path, target)
        }, parser, errorHandler)
    }

    /**
     * Checked before any request; true makes executeWithRetry fail with ERR_BLOCKED without
     * waiting.
     */
    @Throws(NetCoreException::class)
    fun blockedByServer(method: String) : Boolean {
        if (!this.readyLatch.block(30 * 1000L)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return this.mNetCoreImpl.isBlocked(method)
    }

    /**
     * Consulted by both block callbacks; a true result makes BlockHandler wait and the fail-fast
     * checker throw.
     */
    fun isMethodBlocked(method: String) : Boolean {
        if (!this.readyLatch.block(30 * 1000L)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return this.mNetCoreImpl.isMethodBlockedRemote(method)
    }

    fun addListener(listener: TransferListener) : Boolean {
        StringUtils.assertMainThread()
        return this.listeners.add(listener)
    }

    /**
     * Affects only the calling thread; passing null brings back the shared BlockHandler.
     */
    fun setBlockHandler(callback: ResponseCallback?) {
        this.blockHandlerOverride.set(callback)
    }

    @Throws(NetCoreException::class)
    fun fetchTimeFromServer(timeout: Long, server: String) : TimeSyncInfo {
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            if (!server.startsWith("ntp://")) {
                throw NetCoreException(NetCoreException.TYPE_CLIENT, 0, "Unknown server: $server")
            }
            val host = server.substring(6)
            return NtpClient.syncTime(host, timeout.toInt())
        }
        return if (server.endsWith("time")) {
            getTimeSyncInfoHttp(timeout, server)
        } else {
            getTimeSyncInfoDateHeader(timeout, server)
        }
    }

    /**
     * Expects the body to be server time in seconds, possibly fractional; for body "1000.5",
     * elapsedRealtime 5000 and a 200 ms round trip the stored value is 1000500 - 5000 + 100 =
     * 995600.
     */
    private fun getTimeSyncInfoHttp(timeout: Long, url: String): TimeSyncInfo {
        val timing = TimingInterceptor()
        val client = getOkHttpForTimeout(timeout).newBuilder().addInterceptor(timing).build()
        try {
            // Resolving first surfaces DNS failures as UnknownHostException, mapped by toNetError,
            // before the request starts.
            val host = Uri.parse(url).host!!
            resolveDomain(host)
            // Thread-local flag: during this handshake CertVerifier skips checkTimeSync, which
            // would otherwise fetch time-sync info while time is being fetched; certificate
            // validity dates are still checked, and finally clears the flag.
            certVerifier.setSkipTimeCheck(true)
            val response = client.newCall(Request.Builder().url(url).get().build()).execute()
            val body = response.body()
            if (body == null || response.code() != 200) {
                response.close()
                throw NetCoreException(4, response.code(), "No body or code is not 200")
            }
            val text = body.string()
            val seconds = text.toDoubleOrNull() ?: throw NetCoreException(NetCoreException.TYPE_SERVER, NetCoreException.ERR_PROTOCOL, "Body is not time: $text")
            val serverMs = (seconds * 1000).toLong()
            val rtt = timing.elapsedMs()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // Half the measured round trip approximates the one-way delay between the server
            // stamping its time and the response arriving.
            return TimeSyncInfo(serverMs - elapsedRealtime + rtt / 2, rtt, url)
        } catch (e: IOException) {
            throw toNetError(e)
        } finally {
            certVerifier.setSkipTimeCheck(false)
        }
    }

    /**
     * Same offset formula as getTimeSyncInfoHttp but from a HEAD request's Date header, which
     * carries whole seconds, so the result is coarser.
     */
    private fun getTimeSyncInfoDateHeader(timeout: Long, url: String): TimeSyncInfo {
        val timing = TimingInterceptor()
        val client = getOkHttpForTimeout(timeout).newBuilder().addInterceptor(timing).build()
        try {
            val host = Uri.parse(url).host!!
            resolveDomain(host)
            certVerifier.setSkipTimeCheck(true)
            val date = client.newCall(Request.Builder().url(url).head().build()).execute()
                    .headers().getDate("Date") ?: throw NetCoreException(NetCoreException.TYPE_SERVER, NetCoreException.ERR_PROTOCOL, "Header not contains Date!")
            val rtt = timing.elapsedMs()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // date.time is epoch milliseconds of the header value; the same half-round-trip
            // correction applies.
            return TimeSyncInfo(date.time - elapsedRealtime + rtt / 2, rtt, url)
        } catch (e: IOException) {
            throw toNetError(e)
        } finally {
            certVerifier.setSkipTimeCheck(false)
        }
    }

    /**
     * Uses only the first environment; for each base URL it tries "/time" and on failure the Date
     * header of "/get_system_live_nodes", returning the first success or throwing the last
     * failure.
     */
    fun fetchTimeFromAnyEnv(timeout: Long) : TimeSyncInfo {
        val selected = getEnvInfo(timeout).envList[0]
        var lastException : NetCoreException? = null
        for (b in selected.baseUrls) {
            try {
                return getTimeSyncInfoHttp(timeout,"$b/time")
            } catch (e: NetCoreException) {
                try {
                    return getTimeSyncInfoDateHeader(timeout,"$b/get_system_live_nodes")
                } catch (e2: NetCoreException) {
                    lastException = e2
                }
            }
        }
        throw lastException!!
    }

    fun getDefaultDnsServers() : List<String> {
        return defaultDnsServers
    }

    /**
     * OkHttp's Dns contract expects UnknownHostException rather than an empty list, so an empty
     * result is converted into one.
     */
    @Throws(UnknownHostException::class)
    fun lookupDns(domain: String, timeout: Long = 30 * 1000L) : List<InetAddress> {
        val resolve = resolveDomain(domain, timeout)
        if (resolve.ips.isNotEmpty()) {
            return resolve.addresses
        } else {
            Logger2.v("netcore", null) { "NetCore~ dnsLookup: can't do dns for: $domain" }
        }
        throw UnknownHostException(domain)
    }

    @Throws(NetCoreException::class)
    fun syncTime(timeout: Long) : TimeSyncInfo {
        StringUtils.assertNotMainThread()
        val servers = ArrayList<String>()
        try {
            // NTP nodes from the lookup are only used once a time sync info is cached
            if (timeSyncCache.get() != null) {
                val http = getLookup(timeout).nodeOf("NTP")
                for (s in http) {
                    if (s.baseUrl.isEmpty())
                        continue
                    servers.add(s.baseUrl)
                }
            }
        } catch (e: NetCoreException) {}
        try {
            // Environment NTP servers are bare hosts, so the prefix routes them to NtpClient in
            // fetchTimeFromServer.
            val http = getEnvInfo(timeout).envList[0].ntpServers.map {"ntp://$it"}
            servers.addAll(http)
        } catch (e: Throwable) {}
        for (s in servers) {
            // Connectivity is checked before each server; losing the network stops the whole sync
            // with a network error instead of trying the rest.
            if (NetworkMonitor.getInstance().isConnected()) {
                try {
                    return fetchTimeFromServer(timeout, s)
                } catch (e: IOException) {
                }
            } else {
                throw NetCoreException(NetCoreException.TYPE_NETWORK)
            }
        }
        // Reached when every listed server threw IOException or none were listed.
        return fetchTimeFromAnyEnv(timeout)
    }

    /**
     * Order of lookup: literal IP, then an unexpired local cache entry, then the backend; any
     * failure in the last step, including a latch timeout, becomes UnknownHostException.
     */
    @Throws(UnknownHostException::class)
    fun resolveDomain(domain: String, timeout: Long = 30 * 1000L) : DnsInfo {
        StringUtils.assertNotMainThread()
        try {
            // Literal IP addresses need no lookup
            NetUtils.parseIp(domain)
            // The literal itself is returned as the only address, without touching the cache.
            return DnsInfo(domain, listOf(domain))
        } catch (th: Throwable) {
            val dnsInfo = localDnsCache.get(domain)
            if (dnsInfo != null && !dnsInfo.isExpired()) {
                return dnsInfo
            }
            try {
                // The caller's timeout bounds both the wait for initialisation and the backend
                // lookup.
                if (!this.readyLatch.block(timeout)) {
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
                }
                val fetched = this.mNetCoreImpl.fetchDomainLookup(timeout, domain)
                // Cached so later lookups of the same name skip the backend until the entry
                // expires.
                this.localDnsCache.put(fetched)
                Logger2.v("netcore", null) { "NetCore~ dnsLookup:$fetched" }
                return fetched
            } catch (th2: Throwable) {
                Logger2.v("netcore", null) { "NetCore~ dnsLookup: can't do dns for: $domain" }
                throw UnknownHostException(domain)
            }
        }
    }

    /**
     * Measures the time spent in chain.proceed for the last request; each time fetch creates its
     * own instance, so measurements never mix between calls.
     */
    private class TimingInterceptor : Interceptor {
        private var lastElapsedMs : Long = 0
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val ms = SystemClock.elapsedRealtime()
            val response = chain.proceed(chain.request())
            lastElapsedMs = SystemClock.elapsedRealtime() - ms
            return response
        }
        fun elapsedMs() : Long {
            return lastElapsedMs
        }
    }

    /**
     * Raised when a certificate's validity window excludes the local clock or the clock fails the
     * hard timestamp check; toNetError turns it, found as a cause, into ERR_TIME_NOT_SYNC.
     */
    class CertTimeException : CertificateException {
        private var notBeforeMs : Long = 0
        private var notAfterMs : Long = 0
        constructor(msg: String?, cause: Throwable?) : super(msg, cause)
        constructor(msg: String) : this(msg, null)
        fun setNotAfter(ms : Long) {
            this.notAfterMs = ms
        }
        fun setNotBefore(ms : Long) {
            this.notBeforeMs = ms
        }
    }

    /**
     * Trust checks run in a fixed order: an acceptAll short-circuit, then certificate dates
     * against the local clock, then a clock sanity check unless skipped for this thread, then
     * normal chain validation against system plus custom CAs.
     */
    private inner class CertVerifier : X509TrustManager, HostnameVerifier {
        private lateinit var mTm : X509TrustManager
        private var acceptAll = false
        /**
         * Exceeding this difference between local and synced time is only logged; only
         * isValidTimestamp failing throws.
         */
        private val timeToleranceMs : Long = 7200 * 1000L // 2 hours
        private val hostnameVerifier = OkHostnameVerifier.INSTANCE
        /**
         * Per-thread flag set by setSkipTimeCheck; true suppresses checkTimeSync for handshakes on
         * that thread.
         */
        private val trustManagerCache = ThreadLocal<Boolean>()

        /**
         * Builds an in-memory keystore of system certificates plus the custom ones and wraps it in
         * the default trust manager algorithm.
         */
        private fun createTrustManager(): X509TrustManager {
            val customCaCerts = this@NetCore.getCaCerts()
            val systemCaCerts = getSystemCerts()
            val store = KeyStore.getInstance(KeyStore.getDefaultType())
            store.load(null, null)
            for ((key, value) in systemCaCerts) {
                store.setCertificateEntry(key, value)
            }
            // Custom entries are added after system ones, so an alias present in both ends up
            // holding the custom certificate.
            for ((key, value) in customCaCerts) {
                store.setCertificateEntry(key, value)
            }
            val trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            trustManagerFactory.init(store)
            val trustManagers = trustManagerFactory.trustManagers
            // The default factory is expected to yield exactly one X509TrustManager; anything else
            // throws IllegalStateException.
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
            }
            Logger2.d("NetCore", null) {
                "Trust manager init with ${systemCaCerts.size} system ca, ${customCaCerts.size} custom ca:" +
                        customCaCerts.keys
            }
            return trustManagers[0] as X509TrustManager
        }

        /**
         * Initialising with a null keystore loads the platform default trust store; its accepted
         * issuers are keyed by subject name, so two issuers with the same subject keep only the
         * later one.
         */
        private fun getSystemCerts(): Map<String, X509Certificate> {
            val tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            tmf.init(null as KeyStore?)
            val trustManagers = tmf.trustManagers
            if (trustManagers != null &&
                trustManagers.isNotEmpty() &&
                trustManagers.size == 1
            ) {
                val tm = trustManagers[0]
                if (tm !is X509TrustManager) {
                    return emptyMap()
                }
                val map = HashMap<String, X509Certificate>()
                for (c in tm.acceptedIssuers) {
                    if (c != null) {
                        map[c.subjectX500Principal.name] = c
                    }
                }
                return map
            }
            return emptyMap()
        }

        /**
         * Rejects the chain when the local clock lies outside any certificate's validity; a
         * certificate lacking either bound is not checked, and the window is attached to the
         * exception.
         */
        private fun checkCertValidity(certs: Array<X509Certificate>) {
            val ms = System.currentTimeMillis()
            for (cert in certs) {
                val notBefore = cert.notBefore
                if (notBefore != null) {
                    val notAfter = cert.notAfter
                    if (notAfter != null) {
                        // Bounds are inclusive: now equal to notBefore or notAfter passes, one
                        // millisecond outside fails.
                        if (ms < notBefore.time || ms > notAfter.time) {
                            val e = CertTimeException("")
                            e.setNotBefore(notBefore.time)
                            e.setNotAfter(notAfter.time)
                            throw e
                        }
                    }
                }
            }
        }

        /**
         * Obtains time-sync info (possibly loading it over the network with the 30 second
         * default); if that fails the check is skipped with a log entry rather than failing the
         * handshake.
         */
        private fun checkTimeSync() {
            val timeSyncInfo: TimeSyncInfo
            try {
                timeSyncInfo = this@NetCore.getTimeSyncInfo()
            } catch (th: Throwable) {
                Logger2.e("NetCore", null) { "checkTimeSync: Failed to get time sync info: ${th.message}" }
                return
            }
            // compare the local clock with the synced time
            val now = System.currentTimeMillis()
            val diff = abs(timeSyncInfo.now() - now)
            // Example: synced time 10,000,000 and local time 2,700,000 differ by 7,300,000 ms,
            // above the 7,200,000 ms tolerance, so only an error is logged.
            if (diff > timeToleranceMs) {
                Logger2.e("NetCore", null) { "checkTimeSync: real(${NetUtils.formatTime(timeSyncInfo.now())}) vs now(${NetUtils.formatTime(now)}) diff($diff) too big!" }
            }
            // The hard check looks at the local clock alone, independent of the synced value.
            if (!isValidTimestamp(now)) {
                throw CertTimeException("Time not sync by hard check: ${NetUtils.formatTime(now)}")
            }
        }

        /**
         * Built on first use and kept in mTm; reload replaces it after the CA set changes.
         */
        private val trustManagerPublic : X509TrustManager
            get() {
                if (::mTm.isInitialized) {
                    return mTm
                }
                val result: X509TrustManager
                synchronized(this) {
                    result = createTrustManager()
                    mTm = result
                }
                return result
            }

        /**
         * Set from config.defaultTrustAll by applyConfig.
         */
        fun setAcceptAll(trustAll : Boolean) {
            this.acceptAll = trustAll
        }

        fun setSkipTimeCheck(skip:Boolean) {
            this.trustManagerCache.set(skip)
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (acceptAll) {
                Logger2.w("netcore", null) { "NetCore~ checkClientTrusted - accept all" }
                return
            }
            checkCertValidity(chain)
            if (trustManagerCache.get() != true) {
                checkTimeSync()
            }
            trustManagerPublic.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (acceptAll) {
                Logger2.w("netcore", null) { "NetCore~ checkServerTrusted - accept all" }
                return
            }
            checkCertValidity(chain)
            if (trustManagerCache.get() != true) {
                checkTimeSync()
            }
            trustManagerPublic.checkServerTrusted(chain, authType)
        }

        /**
         * With acceptAll no issuers are advertised.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return if (acceptAll) emptyArray() else trustManagerPublic.acceptedIssuers
        }

        /**
         * Called by dataChanged after the CA map has been refreshed, so new connections use the
         * updated certificates.
         */
        fun reload() {
            synchronized(this) {
                this.mTm = createTrustManager()
            }
        }

        /**
         * Runs the clock check again, unless skipped for this thread, before delegating hostname
         * matching to OkHttp's verifier.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            if (acceptAll) {
                Logger2.w("netcore", null) { "NetCore~ verify - accept all: $hostname" }
                return true
            }
            if (trustManagerCache.get() != true) {
                checkTimeSync()
            }
            return hostnameVerifier.verify(hostname, session)
        }

    }

    /**
     * Builds the shared client: custom DNS, 30 second timeouts, the log interceptor, and
     * certVerifier for both certificate trust and hostname checks.
     */
    private fun buildOkHttp(): OkHttpClient {
        // Installed first so that, at the head of the provider list, it can be the one
        // SSLContext.getInstance picks.
        installSecurityProvider()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(certVerifier), null)
        val socketFactory = sslContext.socketFactory
        val builder = OkHttpClient.Builder()
            .dns(dnsResolver)
            .connectTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
            .readTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
            .sslSocketFactory(socketFactory, certVerifier)
            .addInterceptor(logInterceptor)
            .hostnameVerifier(certVerifier)
            .retryOnConnectionFailure(true)
        return builder.build()
    }

    /**
     * Runs on the main thread; readyLatch opens last, so waiting callers never see mNetCoreImpl
     * before it has been assigned and initialised.
     */
    private fun initNetCore() {
        AppContext.addListener(appListener)
        applyConfig()
        if (!DorsazoServerClient.isServerProcess) {
            DorsazoServerClient.getInstance().addServerPackageListener(serverPkgListener)
        }
        updateImpl("init")
        readyLatch.open()
    }

    /**
     * Any of the debug log tags switches logging to BODY regardless of config; otherwise
     * config.logLevel decides.
     */
    private fun applyConfig() {
        val config = this.config
        val level = if (Log.isLoggable("NetCore", Log.DEBUG) ||
            Log.isLoggable("netcore", Log.DEBUG) ||
            Log.isLoggable("all", Log.DEBUG)) {
            NetLogInterceptor.Level.BODY
        } else {
            config.logLevel()
        }
        this.logInterceptor.setLevel(level)
        this.certVerifier.setAcceptAll(config.defaultTrustAll)
    }

    /**
     * Picks the backend: forceLocalImpl selects LocalNetcoreImpl, an old server version selects
     * ServerNetCore, and anything else RemoteNetCore; an existing backend of the chosen kind is
     * kept, otherwise it is stopped before the new one is initialised with dataListener.
     */
    private fun updateImpl(from: String) {
        // Inside the server process itself no backend is chosen here.
        if (isServerPackageInstalled()) {
            return
        }
        synchronized(this) {
            if (this.forceLocalImpl) {
                if (this::mNetCoreImpl.isInitialized) {
                    if (this.mNetCoreImpl is LocalNetcoreImpl) {
                        return
                    }
                    this.mNetCoreImpl.stop()
                }
                Logger2.d("netcore", null) { "NetCore~ updateImpl use local netcore impl by $from" }
                this.mNetCoreImpl = LocalNetcoreImpl(this)
                mNetCoreImpl.init(AppContext.context(), dataListener)
            } else if (DorsazoServerClient.getInstance().isOldVersion) {
                if (this::mNetCoreImpl.isInitialized) {
                    if (this.mNetCoreImpl is ServerNetCore) {
                        return
                    } else {
                        this.mNetCoreImpl.stop()
                    }
                }
                Logger2.d("netcore", null) { "NetCore~ updateImpl use old netcore impl by $from" }
                this.mNetCoreImpl = ServerNetCore(this)
                mNetCoreImpl.init(AppContext.context(), dataListener)
            } else {
                if (this::mNetCoreImpl.isInitialized) {
                    if (this.mNetCoreImpl is RemoteNetCore)
                        return
                    this.mNetCoreImpl.stop()
                }
                Logger2.d("netcore", null) {"NetCore~ updateImpl use ipc netcore impl by $from"}
                this.mNetCoreImpl = RemoteNetCore(this)
                mNetCoreImpl.init(AppContext.context(), dataListener)
            }
        }
    }

    /**
     * True only when the server class is on the classpath and the current process carries the
     * server package's name.
     */
    private fun isServerPackageInstalled(): Boolean {
        return try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            StringUtils.processName() == "com.dorsazo.server"
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Re-runs backend selection when the server package changes; the state argument is not
     * consulted.
     */
    private fun onServerPkgChanged(state: Int) {
        updateImpl("server-pkg-changed")
    }

    /**
     * Repeated identical states are dropped under the lock, while listeners are notified outside
     * it.
     */
    private fun onStateChanged(state: FatalError) {
        synchronized(this) {
            if (connState == state) {
                return
            }
            connState = state
        }
        for (listener in this@NetCore.listeners) {
            listener.onComplete(state)
        }
    }

    /**
     * Handles a change bitmask from the backend, refetching each flagged item with timeout 0 and
     * ignoring fetch failures; bits are processed from low to high, so for 0x03 the env change
     * first clears the lookup cache and the 0x02 branch then stores the fresh lookup.
     */
    private fun dataChanged(statement: Int) {
        val impl = mNetCoreImpl
        var changed = false

        if ((statement and 0x01) != 0) {
            val env = envCache.get()
            var newEnv: EnvInfo? = null
            try {
                newEnv = impl.fetchEnvInfo(0)
            } catch (e: Throwable) {
            }
            // A new environment invalidates everything derived from it, in memory and on disk,
            // including the persisted block data.
            if (newEnv != null && env != newEnv) {
                envCache.set(newEnv)
                lookupCache.clear()
                clientCache.clear()
                userCache.clear()
                tokenCache.clear()
                store.removeAll(arrayOf(
                    "netcore_lookup",
                    "netcore_client",
                    "netcore_user",
                    "netcore_token",
                    "netcore_block"
                ))
                store.writeWith("netcore_env", store.codecOf(EnvInfo.serializer()), newEnv, null)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, env changed: $newEnv" }
                changed = true
            }
        }

        if ((statement and 0x02) != 0) {
            val lookup = lookupCache.get()
            var newLookup: Lookup? = null
            try {
                newLookup = impl.fetchLookup(0)
            } catch (e: Throwable) {
            }
            if (newLookup != null && lookup != newLookup) {
                lookupCache.set(newLookup)
                applyLookupIps(newLookup)
                store.writeWith("netcore_lookup", store.codecOf(Lookup.serializer()), newLookup, null)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, lookup changed: $newLookup" }
                changed = true
            }
        }

        if ((statement and 0x04) != 0) {
            val user = userCache.get()
            var newUser: UserInfo? = null
            try {
                newUser = impl.fetchUserInfo(0)
            } catch (e: Throwable) {
            }
            // New user info makes the stored token stale, so it is dropped.
            if (newUser != null && user != newUser) {
                userCache.set(newUser)
                tokenCache.clear()
                store.removeAll(arrayOf("netcore_token"))
                store.writeWith("netcore_user", store.codecOf(UserInfo.serializer()), newUser, null)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, user info changed: $newUser" }
                changed = true
            }
        }

        if ((statement and 0x08) != 0) {
            val token = tokenCache.get()
            var newToken: Token? = null
            try {
                newToken = impl.fetchToken(0)
            } catch (e: Throwable) {
            }
            if (newToken != null && token != newToken) {
                tokenCache.set(newToken)
                store.writeWith("netcore_token", store.codecOf(Token.serializer()), newToken, null)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, token changed: $newToken" }
                changed = true
            }
        }

        if ((statement and 0x10) != 0) {
            val client = clientCache.get()
            var newClient: ClientInfo? = null
            try {
                newClient = impl.fetchClientInfo(0)
            } catch (e: Throwable) {
            }
            // Client info sits above user and token in the chain, so both are invalidated.
            if (newClient != null && client != newClient) {
                clientCache.set(newClient)
                userCache.clear()
                tokenCache.clear()
                store.removeAll(arrayOf("netcore_user", "netcore_token"))
                store.writeWith("netcore_client", store.codecOf(ClientInfo.serializer()), newClient, null)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, client info changed: $newClient" }
                changed = true
            }
        }

        if ((statement and 0x20) != 0) {
            var newTime: TimeSyncInfo? = null
            try {
                newTime = impl.fetchTimeSyncInfo(0)
            } catch (e: Throwable) {
            }
            // Time sync has no equality check; every successful fetch replaces the cached value
            // and counts as a change.
            if (newTime != null) {
                Logger2.d("netcore", null) { "NetCore~ dataChanged, sync time info changed: $newTime" }
                timeSyncCache.set(newTime)
                changed = true
            }
        }

        if ((statement and 0x40) != 0) {
            var newConfig: NetCoreConfig? = null
            try {
                newConfig = impl.fetchConfig(0)
            } catch (e: Throwable) {
            }
            if (newConfig != null && newConfig != config) {
                config = newConfig
                Logger2.d("netcore", null) { "NetCore~ dataChanged, config changed: $newConfig" }
                applyConfig()
                changed = true
            }
        }

        // 0x80 wakes threads parked in BlockHandler so they recheck whether their method is still
        // blocked; it always counts as a change.
        if ((statement and 0x80) != 0) {
            Logger2.d("netcore", null) { "NetCore~ dataChanged, delay changed..." }
            (blockHandler as BlockHandler).wakeWaiters()
            changed = true
        }

        // Reloads the CA map from disk and backend, then rebuilds the trust manager from it.
        if ((statement and 0x100) != 0) {
            val caKeys = getCaCerts(true).keys
            Logger2.d("netcore", null) { "NetCore~ dataChanged, root ca cert changed: $caKeys..." }
            certVerifier.reload()
            changed = true
        }

        if ((statement and 0x200) != 0) {
            var newDns: List<String>? = null
            try {
                newDns = impl.fetchDnsServers(0)
            } catch (e: Throwable) {
            }
            if (newDns != null && newDns != dnsCache.get()) {
                dnsCache.set(newDns)
                Logger2.d("netcore", null) { "NetCore~ dataChanged, dns changed: $newDns..." }
                store.writeWith("netcore_dns_servers", store.codecOf(ListSerializer(String.serializer())), newDns, null)
                changed = true
            }
        }

        // Listeners receive the original bitmask, but only when at least one flagged item actually
        // changed.
        if (!changed) {
            return
        }
        for (listener in listeners) {
            listener.onProgress(statement)
        }
    }

    /**
     * Falls back to the persisted environment when the fetch fails with a recoverable error;
     * without a persisted copy, or for any other failure, the error propagates.
     */
    private fun loadEnvInfo(timeout: Long): EnvInfo {
        val old = store.read("netcore_env", store.codecOf(EnvInfo.serializer()))
        val env : EnvInfo
        try {
            if (!readyLatch.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            env = this.mNetCoreImpl.fetchEnvInfo(timeout)
        } catch (th: NetCoreException) {
            if (!th.isRecoverable() || old == null) {
                throw th
            }
            Logger2.d("netcore", null) { "NetCore~ Got envInfo, server unusable:$old" }
            return old
        }
        // A different environment clears lookup, client, user and token both in memory and on disk
        // before the new one is persisted.
        if (env != old) {
            Logger2.d("netcore", null) { "NetCore~ Got envInfo:$env, old env invalid" }
            lookupCache.clear()
            clientCache.clear()
            userCache.clear()
            tokenCache.clear()
            store.remove("netcore_lookup", "netcore_client", "netcore_user", "netcore_token")
            store.write("netcore_env", store.codecOf(EnvInfo.serializer()), env)
        } else {
            Logger2.d("netcore", null) { "NetCore~ Got envInfo:$env" }
        }
        return env
    }

    /**
     * Same stale fallback as loadEnvInfo; host IP overrides are applied from whichever lookup is
     * returned, persisted or fetched.
     */
    private fun loadLookup(timeout: Long): Lookup {
        val old = store.read("netcore_lookup", store.codecOf(Lookup.serializer()))
        val fetched : Lookup
        try {
            if (!readyLatch.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            fetched = this.mNetCoreImpl.fetchLookup(timeout)
            Logger2.e("NetCore", null) { "fetchLookup: $fetched" }
        } catch (th: NetCoreException) {
            if (!th.isRecoverable() || old == null) {
                throw th
            }
            Logger2.d("netcore", null) { "NetCore~ Got lookup, server unusable:$old" }
            applyLookupIps(old)
            return old
        }
        val lookup : Lookup
        if (fetched != old) {
            Logger2.d("netcore", null) { "NetCore~ Got lookup:$fetched, old lookup invalid" }
            store.write("netcore_lookup", store.codecOf(Lookup.serializer()), fetched)
            lookup = fetched
        } else {
            Logger2.d("netcore", null) { "NetCore~ Got lookup:$fetched" }
            lookup = old
        }
        applyLookupIps(lookup)
        return lookup
    }

    /**
     * Stale fallback as above; a changed client clears user and token before being persisted.
     */
    private fun loadClientInfo(timeout: Long): ClientInfo {
        val old = store.read("netcore_client", store.codecOf(ClientInfo.serializer()))
        val client : ClientInfo
        try {
            if (!readyLatch.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            client = this.mNetCoreImpl.fetchClientInfo(timeout)
        } catch (th: NetCoreException) {
            if (!th.isRecoverable() || old == null) {
                throw th
            }
            Logger2.d("netcore", null) { "NetCore~ Got clientInfo, server unusable:$old" }
            return old
        }
        if (client != old) {
            Logger2.d("netcore", null) { "NetCore~ Got clientInfo:$client, old clientInfo invalid" }
            userCache.clear()
            tokenCache.clear()
            store.remove("netcore_user", "netcore_token")
            store.write("netcore_client", store.codecOf(ClientInfo.serializer()), client)
        } else {
            Logger2.d("netcore", null) { "NetCore~ Got clientInfo:$client" }
        }
        return client
    }

    /**
     * A persisted user is returned without expiry; only when none exists is the backend asked, so
     * old is null below and a fetched user is always written and the token dropped.
     */
    private fun loadUserInfo(timeout: Long): UserInfo {
        val old = store.read("netcore_user", store.codecOf(UserInfo.serializer()))
        if (old != null) {
            Logger2.d("netcore", null) { "NetCore~ Got userInfo from disk:$old" }
            return old
        }
        if (!readyLatch.block(timeout)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        val user = this.mNetCoreImpl.fetchUserInfo(timeout)
        if (user != old) {
            Logger2.d("netcore", null) { "NetCore~ Got userInfo:$user, old userInfo invalid" }
            tokenCache.clear()
            store.remove("netcore_token")
            store.write("netcore_user", store.codecOf(UserInfo.serializer()), user)
            return user
        }
        Logger2.d("netcore", null) { "NetCore~ Got userInfo:$user" }
        return user
    }

    /**
     * A persisted token is reused while its expiry, in epoch seconds, lies in the future; for
     * expiry 1700 and now 1600 it is returned, at 1700 or later a new token is fetched and
     * persisted if different.
     */
    private fun loadToken(timeout: Long): Token {
        val old = store.read("netcore_token", store.codecOf(Token.serializer()))
        val nowSeconds = (System.currentTimeMillis() / 1000).toInt()
        if (old != null && old.timout > nowSeconds) {
            Logger2.d("netcore", null) { "NetCore~ Got token:$old" }
            return old
        }
        if (!readyLatch.block(timeout)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        val token = this.mNetCoreImpl.fetchToken(timeout)
        if (token != old) {
            Logger2.d("netcore", null) { "NetCore~ Got token:$token, old token invalid" }
            store.write("netcore_token", store.codecOf(Token.serializer()), token)
        } else {
            Logger2.d("netcore", null) { "NetCore~ Got token:$token" }
        }
        return token
    }

    /**
     * Time-sync info is fetched from the backend each time the cache loads it and is not
     * persisted.
     */
    private fun loadTimeSyncInfo(timeout: Long): TimeSyncInfo {
        if (!readyLatch.block(timeout)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        val sync = this.mNetCoreImpl.fetchTimeSyncInfo(timeout)
        Logger2.d("netcore", null) { "NetCore~ Got time:" + sync.toDebugLog() }
        return sync
    }
}
