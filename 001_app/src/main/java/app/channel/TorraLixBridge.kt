package app.channel

import ashy.earl.player_normal.block.ReportWebView
import ashy.earl.player_normal.block.ResourceInterceptor
import java.util.Locale
import torralix.TorralixChannel
import org.json.JSONObject

class TorraLixBridge() : ResourceInterceptor {

  private val host = TorralixChannel.getInstance()
  private val blocks = arrayListOf<ReportWebView>()
  /**
   * Held in a field so addMsgHandler and removeMsgHandler receive the same reference.
   */
  private val sender = ::onNewMsg


  /**
   * Only "onSendTorralixMsg" with exactly three args is handled: a decimal type string, the
   * message, and comma-separated target ids. A cast or parse failure is printed and the message
   * dropped.
   */
  override fun onEvent(block: ReportWebView, method: String, vararg args: Any?) {
    if ("onSendTorralixMsg" != method) {
      return
    }
    if (args.size != 3) {
      return
    }
    try {
      val type = (args[0] as String).toInt()
      val parts = (args[2] as String).split(",")
      // Unparsable entries are skipped and only the parsed ids are sent; with none parsed the
      // array is sent as is, since an empty list would reach every client
      val targets = LongArray(parts.size)
      var count = 0
      for (part in parts) {
        // Trimming lets ids written as "1, 2" parse.
        val id = part.trim().toLongOrNull()
        if (id != null) {
          targets[count] = id
          count++
        }
      }
      host.sendMsg(args[1] as String, type, *(if (count > 0) targets.copyOf(count) else targets))
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }

  /**
   * States 2, 3 and 4 count as active. The handler is added when the first block becomes active
   * and removed when the last leaves. The contains check keeps a block from being counted twice.
   */
  override fun onItemState(block: ReportWebView, state: Int) {
    when (state) {
      2, 3, 4 -> {
        if (blocks.contains(block)) {
          return
        }
        blocks.add(block)
        if (blocks.size == 1) {
          // register handler
          host.addMsgHandler(sender)
        }
      }

      else -> {
        blocks.remove(block)
        if (blocks.isEmpty()) {
          // clear handler
          host.removeMsgHandler(sender)
        }
      }
    }
  }

  override fun shouldInterceptRequest(block: ReportWebView, url: String, method: String): Nothing? {
    return null
  }

  private fun onNewMsg(id: Long, msg: String, extra: Long) {
    // JSONObject.quote escapes the message and adds its quotes. For example, id 5 and message hi
    // give window.torralixMsg("5", "hi").
    val script = String.format(Locale.CHINA, "window.torralixMsg(\"%s\", %s)", id, JSONObject.quote(msg))
    for (b in blocks) {
      b.control("exec-js", script)
    }
  }


  companion object Factory {
    @JvmField
    val FACTORY = ResourceInterceptor.Factory {
      instance
    }

    /**
     * FACTORY's lambda reads this only when invoked, so declaring it after FACTORY is fine. Every
     * block shares this one instance and its blocks list.
     */
    private val instance = TorraLixBridge()
  }

}
