/*
 * Serves network-core requests by forwarding them to a remote IModule that the shared
 * DorsazoServerClient binds and hands over. init stores the listener and registers the module with
 * the client. Each bind then runs registerModule, which subscribes the binder callback, replaces
 * the DNS resolver list and posts a progress event. Callback events are posted to the app task
 * executor so the listener runs off the binder thread. The resolver list is shared across threads
 * and swapped whole under the object's lock. stop clears the listener and the cached provider
 * state, and it unregisters the module.
 */
package com.dorsazo.net

import aidl.IModule
import aidl.IModuleCallback
import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import android.util.Log
import ashy.earl.common.task.UnaryTask
import com.dorsazo.player.base.app.AppContext
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import app.dorsazo.client.ModuleException
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.dns.DnsResolver
import com.dorsazo.net.NetCore.NetCoreImpl
import app.core.Logger2
import remote.RemoteErrors.NoResultException
import app.dorsazo.ipc.IDorsazoService
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.Provider
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class RemoteNetCore(private val mNetCore: NetCore) : ServiceModule<IModule>("netcore"), NetCoreImpl {
    /**
     * Starts from the default DNS servers. Later it is only ever replaced with a new list, never
     * changed in place, so a reader that copies the reference under the lock can iterate that copy
     * safely.
     */
    private var resolvers: List<DnsResolver> = mNetCore.getDnsServersFrom(mNetCore.getDefaultDnsServers())
    private var listener: TransferListener? = null
    private val taskScheduler = AppContext.taskExecutor()
    /**
     * Together with providerError, this caches the outcome of getSecurityProvider: once either
     * field is set, later calls return or rethrow it without retrying, until stop clears both.
     */
    private var provider: Provider? = null
    private var providerError: NetCoreException? = null

    /**
     * Each method reads listener once into a local, so a concurrent stop cannot null it partway
     * through; once stop has run, events are dropped.
     */
    private val callback = object : IModuleCallback.Stub() {
        override fun onChanged(flags: Int) {
            val listener = listener ?: return
            // The remote DNS server list changed, rebuild the local resolvers.
            if (flags and 0x200 != 0) {
                try {
                    // Runs synchronously on the binder thread with a 5000 timeout; if anything
                    // fails, the old resolvers stay in place.
                    val servers = fetchDnsServers(5000)
                    val built = NetCore.get().getDnsServersFrom(servers)
                    synchronized(this@RemoteNetCore) {
                        resolvers = built
                    }
                } catch (e: Throwable) {
                    // ignore
                }
            }

            // Progress is posted with the raw flags whether or not the DNS refresh succeeded.
            taskScheduler.postTask(UnaryTask(listener::onProgress, flags))
        }

        override fun onFatalError(error: FatalError?) {
            val listener = listener ?: return
            // A null error becomes FatalError.EMPTY, so onComplete always receives a non-null
            // value.
            taskScheduler.postTask(UnaryTask(listener::onComplete, error ?: FatalError.EMPTY))
        }
    }

    @Throws(RemoteException::class)
    override fun onModuleBound(module: IModule) {
        registerModule(module)
    }

    override fun onServiceChanged(state: IDorsazoService?) {
        state ?: return
        val listener = listener ?: return
        // Nothing is posted when there is no service state, no listener, a server version below
        // 20005000 or a null module state.
        if (DorsazoServerClient.getInstance().getVersion() < 20005000) return
        val error = module?.state
        if (error != null) {
            taskScheduler.postTask(UnaryTask(listener::onComplete, error))
        }
    }

    override fun asInterface(binder: IBinder): IModule {
        return IModule.Stub.asInterface(binder)
    }

    @Throws(RemoteException::class)
    protected fun registerModule(module: IModule) {
        // Subscribing before reading dnsServers means any change after this read still arrives
        // through onChanged.
        module.registerCallback(callback, 1057)
        val servers = module.dnsServers
        // A null or empty list keeps the current resolvers rather than leaving none.
        if (servers != null && servers.isNotEmpty()) {
            val built = mNetCore.getDnsServersFrom(servers)
            synchronized(this) {
                resolvers = built
            }
        }
        val listener = listener ?: return
        // Every bind ends with one progress event carrying the fixed flags 2047.
        taskScheduler.postTask(UnaryTask(listener::onProgress, 2047))
    }

    /**
     * Clearing provider and providerError lets the next getSecurityProvider call try again.
     */
    override fun stop() {
        listener = null
        provider = null
        providerError = null
        DorsazoServerClient.getInstance().unregisterModule(this)
    }

    override fun init(context: Context, listener: TransferListener) {
        this.listener = listener
        DorsazoServerClient.getInstance().registerModule(this)
    }

    override fun isBlocked(method: String): Boolean {
        // Older servers and any failure, including a module that is not ready within the timeout
        // of 1, are reported as not blocked.
        if (client.getVersion() >= 20003900) {
            return try {
                awaitModule(1).isBlocked(method)
            } catch (e: Throwable) {
                false
            }
        }
        return false
    }

    @Throws(NetCoreException::class)
    override fun fetchClientInfo(timeout: Long): ClientInfo {
        try {
            val remote = awaitModule(timeout)
            return remote.clientInfo ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchUserInfo(timeout: Long): UserInfo {
        try {
            val remote = awaitModule(timeout)
            return remote.userInfo ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(RemoteException::class, NetCoreException::class)
    override fun fetchDomainLookup(timeout: Long, domain: String): DnsInfo {
        val remote = awaitModule(timeout)
        val cached = remote.lookupDomain(domain)
        if (cached != null && !cached.isExpired()) {
            return cached
        }
        val snapshot = synchronized(this) {
            resolvers
        }
        for (resolver in snapshot) {
            try {
                // Every resolver attempt receives the full timeout rather than a share of it,
                // narrowed from Long to Int.
                val info = resolver.resolve(domain, timeout.toInt())
                remote.cacheDnsInfo(info)
                return info
            } catch (e: IOException) {
                val message = "Can't dns for $domain use $resolver"
                if (Logger2.isLoggable("netcore", Log.WARN)) {
                    Logger2.w("netcore", null, message)
                }
            }
        }
        // Also reached at once when the resolver list is empty.
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.ERR_DNS_FAILED)
    }

    /**
     * Builds a certificate map from the names the remote module lists. For each name, a freshly
     * parsed remote certificate wins and the old one is the fallback; names the module does not
     * list are dropped. For example, with names [a, b], an old map holding a, and remote bytes
     * only for b, the result is {a: old, b: parsed}.
     */
    override fun resolveCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        if (DorsazoServerClient.getInstance().getVersion() < 20020200) {
            return oldCerts
        }
        val names = module?.caCertNames ?: return oldCerts
        // Duplicate names from the remote list collapse here.
        val nameSet = HashSet<String>(names)
        val certs = HashMap<String, X509Certificate>()
        val factory = CertificateFactory.getInstance("X.509")

        for (name in nameSet) {
            oldCerts[name]?.let { certs[name] = it }
            // The module is read again for every name, so a name is skipped once the module
            // becomes null or returns no bytes.
            val encoded = module?.getCaCert(name) ?: continue
            try {
                val certificate = factory.generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
                certs[name] = certificate
            } catch (e: Throwable) {
                // ignored
            }
        }

        // An empty result, whether from no names or from nothing usable, falls back to the
        // built-in certificates instead of an empty trust set.
        if (certs.isEmpty()) {
            return CaCertStore.builtinCerts()
        }

        return certs
    }

    @Throws(NetCoreException::class)
    override fun fetchTimeSyncInfo(timeout: Long): TimeSyncInfo {
        try {
            val remote = awaitModule(timeout)
            return remote.timeSyncInfo ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchLookup(timeout: Long): Lookup {
        try {
            val remote = awaitModule(timeout)
            return remote.lookup ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    override fun reportEvent(method: String, kind: Int, value: Int, extra: Int, code: Int, state: String) {
        // Fire and forget: older servers skip the call, and every failure is swallowed.
        if (client.getVersion() >= 20002100) {
            try {
                awaitModule(1).reportEvent(method, kind, value, extra, code, state)
            } catch (e: Throwable) {
                // ignored
            }
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchDnsServers(timeout: Long): List<String> {
        try {
            val remote = awaitModule(timeout)
            return remote.dnsServers ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchToken(timeout: Long): Token {
        try {
            val remote = awaitModule(timeout)
            return remote.token ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(RemoteException::class)
    override fun refreshRemoteToken(timeout: Long) {
        // Does nothing on older servers; unlike the fetch methods, RemoteException reaches the
        // caller.
        if (client.getVersion() >= 20001500) {
            awaitModule(timeout).refreshToken()
        }
    }

    /**
     * Loads a Provider from the server package's own code after checking that package's signature.
     * Any failure, including a signature mismatch, is wrapped as ERR_CONSCRYPT_NOT_FOUND and
     * cached, so later calls rethrow the same error.
     */
    override fun getSecurityProvider(): Provider {
        provider?.let {
            return it
        }

        providerError?.let {
            throw it
        }

        try {
            val signatures = AppContext.context().packageManager.getPackageInfo("com.dorsazo.server", PackageManager.GET_SIGNATURES).signatures
            // Null signatures are rejected as well as a set without the expected signature.
            if (signatures == null || !signatures.contains(DorsazoServerClient.SERVER_SIGNATURE)) {
                throw SecurityException("com.dorsazo.server is not signed with the server signature")
            }
            // CONTEXT_INCLUDE_CODE is what gives this context a class loader able to load the
            // server package's classes.
            val packageContext = AppContext.context().createPackageContext("com.dorsazo.server", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
            val classLoader = packageContext.classLoader
            val instance = classLoader.loadClass("com.dorsazo.server.security.ConscryptProvider")
                .getDeclaredMethod("newProvider").invoke(null)
            val newProvider = instance as Provider
            provider = newProvider
            return newProvider
        } catch (e: Throwable) {
            val err = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_CONSCRYPT_NOT_FOUND, "Conscrypt not usable in ipc impl.", e, null)
            providerError = err
            throw err
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchConfig(timeout: Long): NetCoreConfig {
        try {
            val remote = awaitModule(timeout)
            return remote.config ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    @Throws(NetCoreException::class)
    override fun fetchEnvInfo(timeout: Long): EnvInfo {
        try {
            val remote = awaitModule(timeout)
            return remote.envInfo ?: throw NoResultException()
        } catch (e: RemoteException) {
            throw NoResultException()
        } catch (e: ModuleException) {
            throw NetCoreException.from(e)
        }
    }

    override fun isMethodBlockedRemote(method: String): Boolean {
        // Same pattern as isBlocked, with its own version threshold and remote method; failure
        // again means not blocked.
        if (client.getVersion() >= 20019800) {
            return try {
                awaitModule(1).isMethodBlocked(method)
            } catch (e: Throwable) {
                false
            }
        }
        return false
    }
}
