/*
 * Unpacks zip packages into a directory cache under the app's files directory, keeping one record
 * per zip file name with its unpacked size and a use counter, all persisted in HistoryStore. At
 * startup, init runs cleanup on the IO runner: it matches the directories on disk against the
 * stored records and deletes whatever does not match. didInit then loads the surviving records
 * into memory and marks the manager inited. unzipAndGetPath reuses an entry or creates one, bumps
 * the counter, saves the records and the counter, and trims the least recently used entries. The
 * in-memory map, the counter and the stored keys are shared by all of these steps.
 */
package ashy.earl.player_normal.items

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.TaskExecutor
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import app.dorsazo.client.HistoryStore
import app.core.Logger2
import app.core.StringUtils
import zip.ZipUtils
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter

object ArkUnzipManager : AppBase() {
   private val storage: HistoryStore = HistoryStore.instance()
   private val taskRunner: TaskExecutor = AppContext.ioRunner()
   private val cacheDir: File = File(AppContext.context().getFilesDir(), "ark_play_cache")
   /**
    * Keyed by the zip's file name only, so zips with the same name in different folders share one
    * entry.
    */
   private val unzipInfos: HashMap<String, UnzipInfo> = HashMap<String, UnzipInfo>()
   /**
    * Grows by one on each use; a higher mark means more recently used. It is stored as text under
    * "ark_unzip_used_mark".
    */
   private var usedMarkCounter: Long = 1L
   private val indexHtmlFilter: FilenameFilter = FilenameFilter { dir, name -> matchesIndexHtml(dir, name) }
   private val directoryFilter: FileFilter = FileFilter { file -> isCacheEntryDir(file) }

   private fun matchesIndexHtml(dir: File?, name: String): Boolean {
      return name == "index.html"
   }

   // A finished cache entry is a directory (not a temporary one) holding an index.html
   private fun isCacheEntryDir(pathname: File): Boolean {
      if (!pathname.isDirectory()) {
         return false
      } else if (pathname.getName().endsWith("-tmp")) {
         return false
      } else {
         val names = pathname.list(this.indexHtmlFilter)
         // The filter matches only the exact name, so the list holds at most one entry; a null
         // list (unreadable directory) counts as no match.
         return names != null && names.size == 1
      }
   }

   /**
    * Sums file lengths recursively and skips entries that are neither files nor directories; a
    * missing or unlistable path gives 0. Example: 100 bytes at the top plus 50 in a subfolder
    * gives 150.
    */
   private fun sizeOf(file: File?): Long {
      val empty: Long = 0L
      if (file != null && file.exists()) {
         val children = file.listFiles() ?: return empty
         var total: Long = 0

         for (child in children) {
            val length: Long
            if (child.isFile()) {
               length = child.length()
            } else {
               if (!child.isDirectory()) {
                  continue
               }

               length = sizeOf(child)
            }

            total += length
         }

         return total
      } else {
         return empty
      }
   }

   /**
    * Runs on the IO runner from init and returns the records whose directories are still intact.
    */
   private fun cleanup(): HashMap<String, UnzipInfo> {
      val cacheDir = this.cacheDir
      val usedInfos = this.storage.get("ark_unzip_used_infos", this.storage.codecOf(ListSerializer(UnzipInfo.serializer())))
      val allInfos = if (usedInfos == null) emptyList() else usedInfos
      val usedMarkStr = this.storage.getString("ark_unzip_used_mark")
      // A missing or non-numeric stored mark restarts the counter at 1.
      this.usedMarkCounter = if (usedMarkStr == null) 1L else (usedMarkStr.toLongOrNull() ?: 1L)
      val usedInfoMap =
         LinkedHashMap<String, UnzipInfo>((allInfos.size / 0.75F + 1.0F).toInt().coerceAtLeast(16))

      for (info in allInfos) {
         usedInfoMap[info.name] = info
      }

      val cachedUsedInfoMap = HashMap<String, UnzipInfo>()
      val children = cacheDir.listFiles(this.directoryFilter)
      val usedCacheNames = ArrayList<String>()
      if (children != null) {
         for (dirFile in children) {
            val info = usedInfoMap[dirFile.getName()]
            // A directory is kept only if it has a record with a non-zero mark and its current
            // size equals the recorded size; a directory that lost or gained files is treated as
            // stale.
            if (!dirFile.getName().endsWith("-tmp") && info != null && info.usedMark != 0L && sizeOf(dirFile) == info.size) {
               usedCacheNames.add(dirFile.getName())
               cachedUsedInfoMap[dirFile.getName()] = info
            }
         }
      }

      // This second listing has no filter, so stray files and "-tmp" directories are also deleted.
      val extraDirFiles = cacheDir.listFiles()
      if (extraDirFiles == null) {
         return cachedUsedInfoMap
      } else {
         // Anything not backed by a valid record is removed
         for (file in extraDirFiles) {
            if (!usedCacheNames.contains(file.getName())) {
               Logger2.debug("ArkItem", "cleanup- delete $file")
               deleteRecursively(file)
            }
         }

         // Map equality compares entries, so the store is rewritten only when some record was
         // dropped.
         if (usedInfoMap != cachedUsedInfoMap) {
            this.storage.put(
               "ark_unzip_used_infos",
               this.storage.codecOf(ListSerializer(UnzipInfo.serializer())),
               cachedUsedInfoMap.values.toList(),
               null
            )
         }

         return cachedUsedInfoMap
      }
   }

   /**
    * Children are removed before the directory itself, because File.delete fails on a non-empty
    * directory; failures are logged, not thrown.
    */
   private fun deleteRecursively(file: File?) {
      if (file != null && file.exists()) {
         val children = file.listFiles() ?: return

         for (child in children) {
            if (child.isFile()) {
               if (!child.delete()) {
                  Logger2.error("ArkItem", "Can't delete $child")
               }
            } else if (child.isDirectory()) {
               deleteRecursively(child)
            }
         }

         if (!file.delete()) {
            Logger2.error("ArkItem", "Can't delete $file")
         }
      }
   }

   /**
    * The error is not inspected; if cleanup failed, the in-memory map simply starts empty and the
    * manager is still marked inited.
    */
   private fun didInit(infos: HashMap<String, UnzipInfo>?, error: Throwable?) {
      if (infos != null) {
         this.unzipInfos.putAll(infos)
      }

      this.markInited()
   }

   // Evicts the least recently used entries until the cache is below 500 MB and 20 entries
   private fun trimCache() {
      val list = this.unzipInfos.values.toMutableList()
      if (list.size > 1) {
         // Sorted from newest to oldest mark, so removing from the end evicts the least recently
         // used entry first.
         list.sortWith(Comparator { first, second -> compareValues(second.usedMark, first.usedMark) })
      }

      val iterator = list.iterator()

      var totalSize = 0L
      while (iterator.hasNext()) {
         totalSize += iterator.next().size
      }

      // 524288000 is 500 × 1024 × 1024. Example: 20 entries totalling 100 MB fail the count limit,
      // so one entry is evicted, leaving 19.
      if (totalSize < 524288000L && list.size < 20) {
         return
      } else {
         // Eviction continues until both limits hold, subtracting each evicted entry's recorded
         // size.
         while (totalSize >= 524288000L || list.size >= 20) {
            val removed = list.removeAt(list.size - 1)
            val message = "shrink disk use, current: ${list.size}items/${StringUtils.formatSize(totalSize)}, delete: $removed"
            if (Logger2.isLoggable("ArkItem", Log.DEBUG)) {
               Logger2.debugThrowable("ArkItem", null, message)
            }

            deleteRecursively(File(this.cacheDir, removed.name))
            totalSize -= removed.size
         }

         // The stored list and the in-memory map are both rebuilt from the survivors.
         this.storage.put("ark_unzip_used_infos", this.storage.codecOf(ListSerializer(UnzipInfo.serializer())), list, null)
         this.unzipInfos.clear()
         val infoMap = LinkedHashMap<String, UnzipInfo>(
            (list.size / 0.75F + 1.0F).toInt().coerceAtLeast(16)
         )

         for (info in list) {
            infoMap[info.name] = info
         }

         this.unzipInfos.putAll(infoMap)
      }
   }

   override fun init() {
      // cleanup's result, or its error, is passed to didInit when the task finishes.
      this.taskRunner.postTask(SupplierTask(this::cleanup).onDone(this::didInit))
   }

   public override fun start() {
      this.initAfter(CacheManager2.getInstance())
   }

   /**
    * Returns null if the zip is missing or unpacking throws; otherwise it returns cacheDir/<zip
    * name>, whether or not the entry already existed. uri is recorded only when a new entry is
    * created.
    */
   fun unzipAndGetPath(zip: String, uri: String): String? {
      val zipFile = File(zip)
      if (!zipFile.exists()) {
         return null
      } else {
         val cacheDir = this.cacheDir
         val targetDir = File(cacheDir, zipFile.getName())
         val infos = this.unzipInfos
         var info = infos.get(zipFile.getName())
         if (info == null) {
            // Unpack into a temporary directory, then move it into place
            val tmpDir = File(cacheDir, zipFile.getName() + "-tmp")

            try {
               ZipUtils.unzip("ArkItem", zip, tmpDir.getPath())
            } catch (e: Throwable) {
               e.printStackTrace()
               return null
            }

            val name = zipFile.getName()
            val size = this.sizeOf(tmpDir)
            // Created with mark 0; the copy below gives it a real mark before it is stored.
            info = UnzipInfo(name, uri, size, 0L)
            tmpDir.renameTo(targetDir)
         }

         // Every call, including a cache hit, bumps the counter, so the returned entry becomes the
         // most recently used.
         ++this.usedMarkCounter
         val usedInfo = info.copy(usedMark = this.usedMarkCounter)
         infos.put(usedInfo.name, usedInfo)
         val infoList = infos.values.toList()
         // The records and the counter are saved on each call, so cleanup after a restart can
         // match directories to records.
         this.storage.put("ark_unzip_used_infos", this.storage.codecOf(ListSerializer(UnzipInfo.serializer())), infoList, null)
         this.storage.putString("ark_unzip_used_mark", this.usedMarkCounter.toString())
         this.trimCache()
         return File(cacheDir, info.name).getPath()
      }
   }

   /**
    * usedMark defaults to 0, and cleanup drops records with mark 0. The fixed SerialName keeps the
    * stored list decodable under that name.
    */
   @Serializable
   @SerialName("ashy.earl.player_normal.items.ArkItem.ArkUnzipManager.UnzipInfo")
   data class UnzipInfo(val name: String, val uri: String, val size: Long, val usedMark: Long = 0L)
}
