/*
 * Keeps resolved DnsInfo entries keyed by domain, with both methods synchronized on the instance;
 * entries already expired when put are not stored.
 */
package app.dns

import com.dorsazo.data.DnsInfo

class DnsCache {

    // 使用 HashMap（非线程安全），通过同步关键字控制线程安全
    private val cache = HashMap<String, DnsInfo>()

    @Synchronized
    fun get(domain: String): DnsInfo? {
        return cache[domain] // 返回 null 如果未命中
    }

    @Synchronized
    fun put(dns: DnsInfo) {
        if (!dns.isExpired()) {
            cache[dns.domain] = dns
        }
    }
}
