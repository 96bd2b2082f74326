/*
 * Builds a plain-text latency report from stored music-box records. buildReport prints each
 * record's send and receive times through formatTimestamp. For a record with a nonzero receive
 * time, it decodes the stored sender and receiver JSON into MusicBoxData and passes them to
 * computeDelays. computeDelays parses UTC text times through parseTime, combines them with the
 * record's numeric receive time, and derives three millisecond figures.
 */
package app.musicbox

import kotlinx.serialization.json.Json
import app.time.TimeFormatter
import app.json.JsonCodec
import app.musicbox.MBSBHelper as MusicBoxHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DelayReporter {
    /**
     * Shared by every parseTime call; the 'Z' is only a literal, so text is read as UTC because of
     * the timeZone set here, not because of anything in the string.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Returns epoch milliseconds, or -1 when parsing throws or yields null, so callers treat
     * nonpositive results as missing.
     */
    private fun parseTime(timestampStr: String): Long {
        try {
            return dateFormat.parse(timestampStr)?.time ?: -1
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * Example: sent at 1000, received at 1300, response sent at 1100 and response received at 1150
     * give a total of 300, processing of 50, network delay of 250 and an average of 125 by integer
     * division.
     */
    fun computeDelays(
        recordData: MusicBoxHelper.RecordData,
        sendData: MusicBoxHelper.MusicBoxData,
        receiveData: MusicBoxHelper.MusicBoxData
    ): DelayResult {
        // 客户端发送时间
        val tSend = parseTime(sendData.timestamp)

        // 服务器接收时间
        val tRecv = recordData.rcvTimestamp?:0

        // 服务器发送响应时间
        val tRespSend = parseTime(receiveData.receiveTimestamp?:"")

        // 客户端接收响应时间
        val tRespRecv = parseTime(receiveData.responseTimestamp?:"")

        // 总延迟（往返）
        val totalDelay = tRecv - tSend

        // 服务器处理时间
        val serverProcessingTime = if (tRespSend > 0 && tRespRecv > 0) {
            tRespRecv - tRespSend
        } else {
            // A missing or unparseable response time gives 0 here, so the whole total is then
            // counted as network delay.
            0
        }

        // 网络延迟（往返）
        val networkDelay = totalDelay - serverProcessingTime
        // A network delay of zero or less is reported as -1 rather than halved.
        val avgNetworkDelay = if(networkDelay > 0) {
            // 两程相除
            networkDelay / 2
        }else -1


        return DelayResult(
            totalDelay,
            avgNetworkDelay,
            serverProcessingTime
        )
    }
    fun buildReport(orderList: List<MusicBoxHelper.RecordData>): String {
        val builder = StringBuilder()
        builder.append("Star MusicBox Total diff ${orderList.size} history\n")

        orderList.forEach { order ->
            builder.append("\n\t")
            builder.append(formatTimestamp(order.timestamp))
            builder.append(" - ")
            builder.append(order.order)
            builder.append(":")
            builder.append("\n")
            //Send Time
            builder.append("\t\t")
            builder.append("Acme Send-Timestamp:")
            builder.append(formatTimestamp(order.timestamp))
            builder.append("\n")
            //Receive Time
            builder.append("\t\t")
            builder.append("Acme Receive-Timestamp:")
            // A null receive time is printed as -1 rather than skipped.
            builder.append(formatTimestamp(order.rcvTimestamp?:-1))
            builder.append("\n")
            // Null and 0 both mean no response, so no JSON is decoded for those records.
            if (order.rcvTimestamp == null || order.rcvTimestamp == 0L) {
                builder.append("\t\t")
                builder.append("Acme Send-Receive Diff:")
                builder.append("ERROR:MusicBox Not Response")
                builder.append("\n")
            }else {
                val sendDataJson = JsonCodec.create(Json.Default)
                val sendData = sendDataJson.decodeFromString<MusicBoxHelper.MusicBoxData>(order.senderData)
                val receiveDataJson = JsonCodec.create(Json.Default)
                val receiveData = receiveDataJson.decodeFromString<MusicBoxHelper.MusicBoxData>(order.receiverData)
                val data = computeDelays(order, sendData, receiveData)
                builder.append("\t\t")
                builder.append("Acme Send-Receive Diff:")
                builder.append(data.sendReceiveDiff)
                builder.append("ms\n")
                builder.append("\t\t")
                builder.append("Network Delay:")
                builder.append(data.networkDelay)
                builder.append("ms\n")
                builder.append("\t\t")
                builder.append("MusicBox Processing Delay:")
                builder.append(data.processingDelay)
                // No trailing newline here; the next record's leading newline separates the
                // entries.
                builder.append("ms")
            }
        }
        return builder.toString()
    }
    fun formatTimestamp(timestamp: Long): String {
        // The millisecond remainder is not zero-padded, so 1005 ends in .5 and -1 ends in .-1.
        return TimeFormatter.instance.format(timestamp) + "." + (timestamp % 1000)
    }
}
