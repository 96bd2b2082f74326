package app.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo

/**
 * Answers only from loadMappings entries and never touches the network.
 */
class MapDns : DnsResolver {

    companion object {
        private const val OFFSET = 5000 // 单位：毫秒，表示延长缓存的时间
    }

    // 使用 HashMap 存储域名与 DnsInfo 的映射（非线程安全，通过 synchronized 控制并发）
    private val cache = HashMap<String, DnsInfo>()

    @Throws(DnsResolver.DnsException::class)
    @Synchronized
    override fun resolve(domain: String, timeout: Int): DnsInfo {
        // 从缓存中查找该域名对应的 DnsInfo
        var dns = cache[domain]

        // 如果缓存中没有找到对应记录，抛出异常
        if (dns == null) {
            throw DnsResolver.DnsException("Not found")
        }

        // 如果该 DnsInfo 已过期，则刷新其过期时间并更新缓存
        if (dns.isExpired()) {
            // 创建一个新的 DnsInfo，延长其过期时间（+ OFFSET）
            dns = dns.copy(timeoutAt = SystemClock.uptimeMillis() + OFFSET)
            // 重新放入缓存（覆盖旧值）
            cache[domain] = dns
        }

        // 返回可用的 DnsInfo
        return dns
    }

    /**
     * 批量加载 IP 映射（host -> ip）
     *
     * @param address_pairs 一个 Map，key 是主机名（如 "example.com"），value 是对应的 IP 地址（如 "1.2.3.4"）
     */
    @Synchronized
    fun loadMappings(address_pairs: Map<String, String>) {
        // 先清空当前缓存
        cache.clear()

        // 获取当前系统运行时间作为基准时间
        val timeoutAt = SystemClock.uptimeMillis() + OFFSET

        // 遍历传入的 host->ip 映射，构建每个 DnsInfo 并放入缓存
        for ((key, value) in address_pairs) {
            cache[key] = DnsInfo(key, listOf(value), timeoutAt, "mapped-from-lookup")
        }
    }

    override fun toString(): String {
        return "MapDns[${cache.size} items]"
    }
}
