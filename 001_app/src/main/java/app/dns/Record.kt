package app.dns

/**
 * The JvmField properties are plain fields to Java; timeStamp is reached through a getter.
 */
data class Record (
    @JvmField val value : String,  // 结果值
    @JvmField val type : Int,   // 类型
    @JvmField val ttl : Int,   // ttl
    val timeStamp : Long  // 解析时间
) {

}
