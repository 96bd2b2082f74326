/*
 * Android service that refuses binding by returning null from onBind and keeps a reference to the
 * shared task executor.
 */
package ashy.earl.player_normal.app

import android.app.Service
import android.content.Intent
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.TaskExecutor

class DocumentConvertService : Service() {

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    private val executor: TaskExecutor = AppContext.taskExecutor

}
