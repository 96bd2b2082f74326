/*
 * Deletes the WebView BrowserMetrics folder under the app data directory, first when init() posts
 * the task and then every ten minutes on the shared task executor.
 */
package app.channel

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import ashy.earl.common.task.LambdaTask
import com.dorsazo.player.base.app.AppBase
import java.io.File

class WebViewCleaner private constructor() : AppBase() {


  override fun init() {
    AppContext.taskExecutor.postTask(LambdaTask(::clearup))
  }

  override fun start() {
    init()
  }

  private fun clearup() {
    // Rescheduling before anything else keeps the 600,000 ms cycle going even when the folder is
    // missing and the method returns early.
    AppContext.taskExecutor.postTaskDelayed(LambdaTask(::clearup), 10 * 60 * 1000L)
    // 清除 metrics
    val dir = File(AppContext.context.filesDir.parent, "app_webview/BrowserMetrics")
    if (!dir.exists()) {
      return
    }
    deleteRecursively(dir)
  }

  /**
   * Files go before their directory, because a directory can only be removed once it is empty. A
   * null listing leaves the folder untouched.
   */
  private fun deleteRecursively(dir: File) {
    val listFiles = dir.listFiles() ?: return
    for (f in listFiles) {
      if (f.isDirectory) {
        deleteRecursively(f)
      } else if (f.isFile) {
        val msg = "Delete[succeed:${f.delete()}]: $f"
        if (Logger2.isLoggable("WebViewCleaner", Log.DEBUG)) {
          Logger2.debug("WebViewCleaner", null, msg)
        }
      }
    }
    val msg = "Delete dir[succeed:${dir.delete()}]: $dir"
    if (Logger2.isLoggable("WebViewCleaner", Log.DEBUG)) {
      Logger2.debug("WebViewCleaner", null, msg)
    }
  }


  companion object {

    @JvmStatic
    fun obtain(): WebViewCleaner = instance
    private val instance = WebViewCleaner()
  }


}
