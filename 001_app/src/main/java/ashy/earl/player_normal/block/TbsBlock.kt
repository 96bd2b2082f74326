/*
 * Opens a stored document in a TbsView. onAttach requires a doc-cache ResourceInfo, adds the view
 * and calls schedulePrepare. onStart registers the error listener, opens the file with the
 * autoplay-gap attribute (default 3000) and arms a 20 second timeout that reports an error;
 * onRelease cancels it.
 */
package ashy.earl.player_normal.block

import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.util.RotationLayout
import com.dorsazo.tbs.TbsView
import app.resource.ResourceInfo

class TbsBlock : DisplayBlock("tbs") {

    companion object {}

    lateinit private var mCache: ResourceInfo
    private var tbsView: TbsView? = null
    private var pendingTask: Task? = null

    override fun onAttach(container: RotationLayout) {
        val cache = getAttr("doc-cache") as? ResourceInfo
        if (cache == null) {
            notifyError("doc-cache is required")
            return
        }
        this.mCache = cache
        val tbsView = TbsView(container.context)
        container.addView(tbsView)
        this.tbsView = tbsView
        schedulePrepare()
    }

    /**
     * Does nothing if onAttach failed, because tbsView is then null; no callback here cancels the
     * timeout, only onRelease does.
     */
    override fun onStart() {
        val tbsView = this.tbsView ?: return
        tbsView.setTbsListener { msg -> showTbsError(msg) }
        val duration = attrInt("autoplay-gap", 3000).toLong()
        val url = mCache.url
        // For a url ending in "report.pdf" the type is "pdf"; with no dot, index is -1 and the
        // whole url is passed.
        val index = url.lastIndexOf('.')
        // The file extension after the last dot tells the view the document type
        tbsView.open(mCache.filePath, mCache.url.substring(index + 1), duration)
        pendingTask = AppContext.runner().postTaskDelayed(SupplierTask {
            didPrepareTimeout()
        }, 20 * 1000L)
    }

    override fun onRelease() {
        pendingTask?.cancel()
        pendingTask = null
    }

    /**
     * Reports the timeout, then runs onRelease to clear pendingTask.
     */
    private fun didPrepareTimeout() {
        notifyError("prepare timeout")
        onRelease()
    }

    /**
     * Null messages from the view are ignored.
     */
    private fun showTbsError(msg: String?) {
        if (msg == null) {
            return
        }
        notifyError(msg)
    }
}
