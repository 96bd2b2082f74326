/*
 * Implements the "data" debug shell command, which inspects and steers the data source layer. With
 * no arguments it prints the request history and the current mocks. The subcommands "request",
 * "mock" and "sources" each go to their own handler, and any other subcommand does nothing. The
 * history list and the mock map are shared with DataSourceManager. Mock writes happen on the IO
 * runner while reads happen on the shell thread, so both sides lock on the map.
 */
package app.data

import app.core.StringUtils
import app.util3.TimeFormat
import ashy.earl.common.task.TernaryTask
import com.dorsazo.net.NetCore
import com.dorsazo.shell.ShellCommand
import com.dorsazo.player.base.app.AppContext
import okhttp3.Request

internal class DataCommand(
        private val mHistory: List<DataSourceManager.RequestRecord>,
        private val mMocks: HashMap<String, DataSourceManager.MockRst>) : ShellCommand(
        "data",
        "data source debug",
        "data <request>",
        "request <url>: request a url",
        "sources: show known data source",
        "mock <url> <rstUrl>: mock a url response") {
    override fun handleCmd(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
        if (params.positionals.isEmpty()) {
            printHistory(context)
            return
        }
        when (params.positionals[0]) {
            "request" -> handleRequest(context, params)
            "mock" -> handleMock(context, params)
            "sources" -> printSources(context)
            else -> {
            }
        }
    }

    /**
     * Needs a URL as the second positional, otherwise help is shown. The request is run through
     * the manager synchronously with the reason "console", and any throwable is reported as text
     * instead of propagating to the shell.
     */
    private fun handleRequest(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
        if (params.positionals.size < 2) {
            postHelp(context)
            return
        }
        try {
            val rst = DataSourceManager.getInstance().handleRequest(params.positionals[1] as String,
                    "console")
            context.sendLine(rst ?: "Empty result")
        } catch (err: Throwable) {
            context.sendSuccess("Request failed: $err")
        }
    }

    /**
     * Only the URL scheme is checked before the download is queued. The actual download and the
     * storing of the mock happen later in fetch on the IO runner, so this method returns at once
     * after the "Starting fetch" line.
     */
    private fun handleMock(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
        if (params.positionals.size < 3) {
            postHelp(context)
            return
        }
        val key = params.positionals[1] as String
        val url = params.positionals[2] as String
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            context.sendSuccess("Unsupported mock rstUrl: $url")
            return
        }
        context.sendLine("Starting fetch mock rst from: $url ...")
        AppContext.ioRunner().postTask(TernaryTask(this::fetch, key, url, context))
    }

    /**
     * Runs on the IO runner with a blocking OkHttp call. A non-200 status reports the code with
     * its body and stores nothing. A 200 response is stored as the mock for key, replacing any
     * earlier mock for that key. A missing body becomes an empty mock.
     */
    private fun fetch(key: String, url: String, reporter: ShellCommand.CmdReporter) {
        val response = NetCore.get().getOkHttpForTimeout().newCall(
                Request.Builder().get().url(url).build()).execute()
        val rstBody = response.body()?.string() ?: ""
        if (response.code() != 200) {
            reporter.sendSuccess("http-${response.code()}: $rstBody")
            return
        }
        reporter.sendLine("Got ${StringUtils.formatSize(rstBody.length.toLong())} mock data")
        synchronized(mMocks) {
            mMocks[key] = DataSourceManager.MockRst(url, rstBody)
        }
    }

    private fun printHistory(reporter: ShellCommand.CmdReporter) {
        val sb = StringBuilder()
        // The manager adds to history under its own lock, so the list is copied under it.
        val history = synchronized(DataSourceManager.getInstance()) { ArrayList(mHistory) }
        sb.append("Total ").append(history.size).append(" history:\n")
        for (r in history) {
            sb.append("  ").append(TimeFormat.formatLocalTime(r.time)).append("|").append(r.reason)
                    .append(", ").append(r.request).append(" -> ").append(
                    StringUtils.formatSize(r.rstSize.toLong())).append("\n")
        }
        // Reads lock on the map, as writes do.
        synchronized(mMocks) {
            if (mMocks.isEmpty()) {
                sb.append("No mocks\n")
            } else {
                sb.append("Total ").append(mMocks.size).append(" mocks:\n")
                for ((key, value) in mMocks) {
                    sb.append("  ").append(key).append("->").append(value.url).append("[").append(
                            StringUtils.formatSize(
                                    value.rst.length.toLong())).append("]\n")
                }
            }
        }
        reporter.sendLine(sb.toString())
    }

    /**
     * Iterates the manager's source map directly and prints one line per entry as key->value.
     */
    private fun printSources(reporter: ShellCommand.CmdReporter) {
        val sources = DataSourceManager.getInstance().sourceList
        val sb = StringBuilder()
        sb.append("Total ").append(sources.size).append(" data sources:\n")
        for ((key, value) in sources) {
            sb.append("  ").append(key).append("->").append(value).append("\n")
        }
        reporter.sendLine(sb.toString())
    }
}
