/*
 * Implements a "cache" shell command that builds a text report on cache state: load status from
 * two managers, a storage table, and one line per cached resource set taken from the memory cache.
 * handleCmd builds the status part on the calling thread, then posts finishDump to the command
 * executor. finishDump appends helper statistics and either sends the text back or, when "dump" is
 * given, writes it to a file together with database tables, storage listings and a memory
 * snapshot. The companion DumpWriter prints aligned tables in two passes: it first finds the
 * widest value in each column, then writes a header and the rows with String.format. The memory
 * snapshot is taken on the work executor and handed back through a ConditionVariable and a
 * synchronized list.
 */
package app.cache2

import android.os.ConditionVariable
import com.dorsazo.player.base.app.AppContext
import app.cache3.CacheHelper
import app.core.IoUtils
import app.download.CacheManager
import app.resource.CacheInfo
import app.resource.ResourceInfo
import app.resource.ResourceLink
import app.resource.ResourceSet
import app.resource.StorageInfo
import app.sysservice.RuntimeService
import app.util3.SystemUtils
import ashy.earl.common.task.SupplierTask
import com.dorsazo.shell.ShellCommand
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.Locale

/**
 * The load manager and memory cache passed in are the only sources for the status lines and the
 * snapshot; the base ShellCommand gets the command name, description and usage text.
 */
internal class CacheCommand(
    private val mCacheManager: CacheManager2,
    private val mMemoryCache: MemoryCache,
) : ShellCommand(
    "cache", "Player cache debug", "cache [dump/clearUnusable]"
) {

    /**
     * Looked up once at construction; its storageList is read again on every appendStatus call.
     */
    private val storageManager = StorageManager.getInstance()

    override fun handleCmd(
        context: ShellCommand.CmdReporter,
        params: ShellCommand.CmdArgs
    ) {
        // Positionals are matched as whole words, so "cache dump" sets dump while "cache dumpx"
        // sets nothing.
        val clearUnusable = params.positionals.contains("clearUnusable")
        val dump = params.positionals.contains("dump")
        val builder = StringBuilder()
        // "dump" wins over the flag, so "cache dump --progress" gives level 2, "cache --progress"
        // gives 1, and a plain "cache" gives 0.
        val detailLevel = when {
            params.positionals.contains("dump") -> 2
            params.flags.contains("--progress") -> 1
            else -> 0
        }
        // The status is written on the calling thread before the post, so the text always reads
        // status, then the "Cache overview" header, then the stats that finishDump adds later on
        // the executor.
        appendStatus(builder, detailLevel)
        builder.append("\nCache overview:\n")
        // handleCmd returns before any reply; the builder is handed to the executor task, and the
        // reply goes out through context from there.
        AppContext.cmdExecutor.postTask(SupplierTask {
            finishDump(builder, dump, context)
        })
    }

    private fun appendStatus(builder: StringBuilder, detailLevel: Int) {
        builder.append("\n===================== Load status =========================")
        builder.append("\nCacheManager status:\n")
        mCacheManager.dumpState(builder)

        builder.append("\nResource loader status:\n")
        CacheManager.getInstance().dumpState(builder, detailLevel)

        builder.append("\n===================== Over view =========================")
        builder.append("\nStorage overview:\n")
        // Numeric columns are right-aligned to widths 8 and 10; storeDir is printed unpadded at
        // the end of each line.
        val format = "%8s|%10s|%10s|%10s|%s"
        builder.append(String.format(Locale.CHINA,
            format, "type", "totalSpace", "leftSize", "minLeft", "storeDir"))
        builder.append('\n')
        for (storage in storageManager.storageList) {
            builder.append(String.format(Locale.CHINA,
                format,
                StorageInfo.typeToString(storage.type),
                SystemUtils.formatFileSize(storage.totalSpace),
                SystemUtils.formatFileSize(storage.leftSpace),
                SystemUtils.formatFileSize(storage.minLeftSpace),
                storage.storeDir))
            builder.append('\n')
        }

        builder.append("\nResourceSet overview(")
        builder.append(mMemoryCache.cacheSets.size())
        builder.append(" sets)\n")
        val allUri = mMemoryCache.cacheByUri
        // The uri column is at least 5 wide and grows to the longest key, so keys of length 3 and
        // 12 give a width of 12.
        var maxUriLength = 5
        val infos = ArrayList<CacheInfo>()
        // The !! throws if cacheByUri is null; each non-empty value collection is flattened into
        // infos, and null or empty ones are skipped.
        for (entry in allUri!!.entries) {
            val uri = entry.key
            val sets = entry.value
            if (uri != null && uri.length > maxUriLength) {
                maxUriLength = uri.length
            }
            if (sets != null && sets.isNotEmpty()) {
                infos.addAll(sets)
            }
        }
        // Sorting by set uri groups all versions of one uri together in the output.
        Collections.sort(infos, uriOrder)

        // With maxUriLength 12, a row reads the uri right-aligned to 12, a dash, the version, "|",
        // the resource count in 3 digits, "-res", the size in 10 characters, "|", the state in 9,
        // "|", then owners.
        val lineFormat = "%${maxUriLength}s-%s|%3d-res%10s|%9s|%s"
        for (info in infos) {
            // Sums the on-disk size of each resource file; resources with a null path add nothing.
            var size = 0L
            for (res in info.resources) {
                res.path?.let { size += File(it).length() }
            }
            val set = info.set
            // The live load entry is looked up by uri and version; a set that is cached but has no
            // load entry is shown as "not-exist".
            val load = mCacheManager.findSet(set.uri, set.version)
            var extra: String? = null
            val stateName = when {
                load != null -> {
                    val state = load.state
                    when (state) {
                        // states that carry error details
                        3, 6 -> {
                            val error = load.error
                            if (null != error) {
                                extra = CacheManager2.ErrorInfo.typeName(error.errorType) +
                                        "-" + error.detail
                            }
                        }
                    }
                    // The state name is returned for every state; only the error-carrying states
                    // can also fill extra.
                    CacheManager2.ResourceSetLoad.stateName(state)
                }
                else -> "not-exist"
            }
            builder.append(String.format(Locale.CHINA, lineFormat,
                set.uri,
                set.version,
                info.resources.size,
                SystemUtils.formatFileSize(size),
                stateName,
                set.owners))
            // Both branches end the row; the error text, when present, follows " |" on the same
            // line.
            if (null != extra) {
                builder.append(" |")
                builder.append(extra)
                builder.append('\n')
            } else {
                builder.append('\n')
            }
        }
    }

    /**
     * Runs on cmdExecutor. Without "dump", the whole report goes back as a single sendLine; with
     * it, the text becomes the first section of the file.
     */
    private fun finishDump(builder: StringBuilder, dump: Boolean, context: CmdReporter) {
        CacheHelper.getInstance().dumpStats(builder)
        if (!dump) {
            context.sendLine(builder.toString())
            return
        }
        dumpToFile(context, builder.toString())
    }

    /**
     * Orders CacheInfo by the string order of set.uri; different versions of one uri compare as
     * equal.
     */
    private val uriOrder = Comparator<CacheInfo> { two, one ->
        two.set.uri.compareTo(one.set.uri)
    }

    /**
     * Sections go into the file in a fixed order: the report text, then database tables, storage
     * info, and the memory snapshot last.
     */
    private fun dumpToFile(context: CmdReporter, base: String) {
        val out = File(AppContext.getContext().filesDir, "cacheDump.txt")
        var writer: FileOutputStream? = null
        try {
            // The file is recreated on every dump; if the old file can't be deleted or the new one
            // can't be created, a message is sent and nothing is written.
            if (out.exists() && !out.delete()) {
                context.sendSuccess("Can't delete $out")
                return
            }
            if (!out.createNewFile()) {
                context.sendSuccess("Can't create $out")
                return
            }
            writer = FileOutputStream(out)
            DumpWriter.writeText(writer, base)
            DumpWriter.writeText(writer, "\n===================== Db table =========================\n")
            writeDbTables(writer)

            DumpWriter.writeText(writer, "\n===================== Storage info =========================\n")
            writeStorageInfo(writer)

            // The work task copies each CacheInfo with snapshot() into a local list and adds the
            // whole list under one lock before opening the condition. After a timeout, readySets
            // therefore holds either every snapshot or none, never part of them.
            val snapshotReady = ConditionVariable(false)
            val allSets = ArrayList<CacheInfo>()
            AppContext.getWorkExecutor().postTask(SupplierTask {
                val sets = mMemoryCache.cacheSets
                val setSize = sets.size()
                val snapshots = ArrayList<CacheInfo>(setSize)
                for (i in 0 until setSize) {
                    // The sets collection is read with size()/valueAt on the work thread, not on
                    // this thread.
                    val info = sets.valueAt(i) as CacheInfo
                    snapshots.add(info.snapshot())
                }
                synchronized(allSets) { allSets.addAll(snapshots) }
                snapshotReady.open()
            })
            // Wait at most 2 seconds for the snapshot taken on the work thread
            snapshotReady.block(2000L)
            // The copy is taken under the lock, so a task that finishes late cannot change the
            // list while it is being written out.
            val readySets = synchronized(allSets) { ArrayList(allSets) }
            DumpWriter.writeText(writer, "\n===================== Memory status =========================\n")
            for (info in readySets) {
                // Each set gets its own one-row set table, followed by its resource table and a
                // blank line.
                DumpWriter.writeSetInfo(writer, info.set)
                DumpWriter.writeResources(writer, info.resources)
                DumpWriter.writeText(writer, "\n\n")
            }
            // The stream is closed before sendFile so the finished file is handed over; the
            // finally block closes it on the error paths.
            IoUtils.closeQuietly(writer)
            context.sendFile("cache dump fimish: ", out)
        } catch (ex: IOException) {
            ex.printStackTrace()
            context.sendSuccess("dump cache error: $ex")
        } finally {
            IoUtils.closeQuietly(writer)
        }
    }

    /**
     * Reads the set, link and resource lists from ResourceManager; a null or empty list writes an
     * "(empty)" line in place of its table.
     */
    private fun writeDbTables(writer: FileOutputStream) {
        val manager = ResourceManager.getInstance()
        val sets = manager.resourceSets
        if (!sets.isNullOrEmpty()) {
            DumpWriter.writeText(writer, "ResourceSet(${sets.size} sets):\n")
            DumpWriter.writeResourceSets(writer, sets)
        } else {
            DumpWriter.writeText(writer, "ResourceSet(empty):\n")
        }

        val allLink = manager.allResources
        if (!allLink.isNullOrEmpty()) {
            DumpWriter.writeText(writer, "ResourceLink(${allLink.size} links):")
            DumpWriter.writeResourceLinks(writer, allLink)
        } else {
            DumpWriter.writeText(writer, "\nResourceLink(empty):\n")
        }

        val allRes = manager.resources
        if (!allRes.isNullOrEmpty()) {
            DumpWriter.writeText(writer, "Resource(${allRes.size} resources):")
            DumpWriter.writeResources(writer, allRes)
        } else {
            DumpWriter.writeText(writer, "\nResource(empty):\n")
        }
    }

    private fun writeStorageInfo(writer: FileOutputStream) {
        val storageInfo = ResourceManager.getInstance().storageInfos
        for (info in storageInfo) {
            val leftSize = info.leftSpace
            // Shows both the raw byte counts and their formatted sizes; minLeft is shown in
            // formatted form only.
            val base = ("type:" + StorageInfo.typeToString(info.type)
                    + ", totalSpace:" + info.totalSpace
                    + "(" + SystemUtils.formatFileSize(info.totalSpace) + ")"
                    + ", leftSize:" + leftSize
                    + "(" + SystemUtils.formatFileSize(leftSize) + ")"
                    + ", minLeft:" + SystemUtils.formatFileSize(info.minLeftSpace)
                    + ", storeDir:" + info.storeDir
                    + "\n")
            DumpWriter.writeText(writer, base)
            // Appends the shell listing of the SignageApp/offline directory under each storeDir;
            // the !! requires a non-null result from runShell.
            DumpWriter.writeText(writer, RuntimeService.runShell("ls -la ${info.storeDir}/SignageApp/offline")!!)
            DumpWriter.writeText(writer, "\n\n")
        }
    }

    /**
     * Every table method keeps an array of column widths that starts at the header label lengths
     * and grows to the widest value. The widths are then put into the format strings.
     */
    companion object DumpWriter {

        // Largest value for each decimal digit count
        private val digitLimits = intArrayOf(
            9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Int.MAX_VALUE
        )

        /**
         * Counts decimal digits by comparing against 10, 100 and so on up to 10^18: 7 gives 1, 10
         * gives 2, 12345 gives 5, and values of 10^18 or more give 19. Any negative value is below
         * 10, so it gives 1.
         */
        private fun digitCount(value: Long): Int {
            var stage = 10L
            for (bit in 1 until 19) {
                if (value < stage) {
                    return bit
                }
                stage *= 10L
            }
            return 19
        }

        /**
         * Kotlin's toByteArray() encodes as UTF-8; the bytes go straight to the stream with no
         * buffering.
         */
        private fun writeText(writer: FileOutputStream, text: String) {
            val bytes = text.toByteArray()
            writer.write(bytes, 0, bytes.size)
        }

        private fun writeFormatted(writer: FileOutputStream, text: String, vararg parts: Any?) {
            // Formatting happens before encoding, so the widths count characters rather than
            // bytes.
            val bytes = String.format(Locale.CHINA, text, *parts).toByteArray()
            writer.write(bytes, 0, bytes.size)
        }

        private fun writeResourceSets(writer: FileOutputStream, sets: List<ResourceSet>) {
            if (sets.isEmpty()) {
                return
            }
            // The starting widths 2, 3, 7 and 6 are the lengths of "id", "uri", "version" and
            // "owners". A null field counts as width 0 but is printed as "null".
            val highs = intArrayOf(2, 3, 7, 6)
            for (set in sets) {
                // An id of 123456 raises the id column from 2 to 6.
                digitCount(set.id.toLong()).let {
                    if (it > highs[0]) {
                        highs[0] = it
                    }
                }
                val uriLength = set.uri?.length ?: 0
                if (uriLength > highs[1]) {
                    highs[1] = uriLength
                }
                val verLength = set.version?.length ?: 0
                if (verLength > highs[2]) {
                    highs[2] = verLength
                }
                val ownerLength = set.owners?.length ?: 0
                if (ownerLength > highs[3]) {
                    highs[3] = ownerLength
                }
            }
            val headerText =
                "%${highs[0]}s|%${highs[1]}s|%${highs[2]}s|%${highs[3]}s|%s\n"
            val headers = arrayOf<Any?>("id", "uri", "version", "owners", "urls")
            writeFormatted(writer, headerText, *headers)
            // The id is printed with %d to the same width the header used with %s, so the columns
            // line up; urls is left unpadded.
            val rowText = "%${highs[0]}d|%${highs[1]}s|%${highs[2]}s|%${highs[3]}s|%s\n"
            for (set in sets) {
                val row = arrayOf<Any?>(
                    set.id,
                    set.uri,
                    set.version,
                    set.owners,
                    Arrays.toString(set.resUrls)
                )
                writeFormatted(writer, rowText, *row)
            }
        }

        /**
         * Wrapping the set in a one-element list gives it a header and widths sized to that single
         * set.
         */
        private fun writeSetInfo(writer: FileOutputStream, set: ResourceSet) {
            val sets = ArrayList<ResourceSet>(1)
            sets.add(set)
            writeResourceSets(writer, sets)
        }

        private fun writeResourceLinks(writer: FileOutputStream, links: List<ResourceLink>) {
            if (links.isEmpty()) {
                return
            }
            // The starting widths match the labels "id", "setId" and "resId".
            val digits = intArrayOf(2, 5, 5)
            for (link in links) {
                digitCount(link.id.toLong()).let {
                    if (it > digits[0]) {
                        digits[0] = it
                    }
                }
                digitCount(link.resourceSetId.toLong()).let {
                    if (it > digits[1]) {
                        digits[1] = it
                    }
                }
                digitCount(link.resourceId.toLong()).let {
                    if (it > digits[2]) {
                        digits[2] = it
                    }
                }
            }
            val headerText =
                "%${digits[0]}s|%${digits[1]}s|%${digits[2]}s\n"
            val headers = arrayOf<Any?>("id", "setId", "resId")
            writeFormatted(writer, headerText, *headers)
            val rowText = "%${digits[0]}d|%${digits[1]}d|%${digits[2]}d\n"
            for (link in links) {
                val row = arrayOf<Any?>(
                    link.id,
                    link.resourceSetId,
                    link.resourceId
                )
                writeFormatted(writer, rowText, *row)
            }
        }

        private fun writeResources(writer: FileOutputStream, resources: List<ResourceInfo>) {
            if (resources.isEmpty()) {
                return
            }
            // The starting widths are the lengths of the nine header labels, from "id" (2) through
            // "fileName" (8).
            val digits = intArrayOf(2, 7, 8, 8, 4, 8, 3, 5, 8)
            for (res in resources) {
                digitCount(res.id.toLong()).let {
                    if (it > digits[0]) {
                        digits[0] = it
                    }
                }
                // The storage column width comes from the type's printed name, not its numeric
                // value.
                val typeLength = StorageInfo.typeToString(res.storageType).length
                if (typeLength > digits[1]) {
                    digits[1] = typeLength
                }
                val mimeLength = res.mimeType?.length ?: 0
                if (mimeLength > digits[2]) {
                    digits[2] = mimeLength
                }
                val sizeLength = res.size.toString().length
                if (sizeLength > digits[3]) {
                    digits[3] = sizeLength
                }
                val etagLength = res.tag?.length ?: 0
                if (etagLength > digits[4]) {
                    digits[4] = etagLength
                }
                val hashLength = res.hash?.length ?: 0
                if (hashLength > digits[5]) {
                    digits[5] = hashLength
                }
                val refLength = res.usingCount.toString().length
                if (refLength > digits[6]) {
                    digits[6] = refLength
                }
                // Only the last path component is printed, so the column is sized by File.name.
                val fileLength = if (res.path == null) 0 else File(res.path).name.length
                if (fileLength > digits[8]) {
                    digits[8] = fileLength
                }
            }
            // The dataSize header is widened by 11 because each row prints the raw size, a "/",
            // and the formatted size padded to 10; with digits[3] = 8, the header is 8 + 1 + 10 =
            // 19 wide.
            val headerText =
                "%${digits[0]}s|%${digits[1]}s|%${digits[2]}s|%${digits[3] + 11}s|%${digits[4]}s|%${digits[5]}s|%${digits[6]}s|%${digits[7]}s|%${digits[8]}s| url | headers\n"
            val headers =
                arrayOf<Any?>("id", "storage", "mimeType", "dataSize", "etag", "dataHash", "ref", "saved", "fileName")
            writeFormatted(writer, headerText, *headers)
            val rowText =
                "%${digits[0]}d|%${digits[1]}s|%${digits[2]}s|%${digits[3]}d/%10s|%${digits[4]}s|%${digits[5]}s|%${digits[6]}d|%${digits[7]}b|%${digits[8]}s|%s | %s\n"
            for (res in resources) {
                // A null path gives a null fileName, which %s prints as "null".
                val fileName = if (res.path == null) null else File(res.path).name
                val row = arrayOf<Any?>(
                    res.id,
                    StorageInfo.typeToString(res.storageType),
                    res.mimeType,
                    res.size,
                    SystemUtils.formatFileSize(res.size),
                    res.tag,
                    res.hash,
                    res.usingCount,
                    res.saveFinished,
                    fileName,
                    res.url,
                    res.headers
                )
                writeFormatted(writer, rowText, *row)
            }
        }
    }
}
