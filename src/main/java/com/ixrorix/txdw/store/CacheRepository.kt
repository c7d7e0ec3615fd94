/*
 * Loads a texture cache from a text index file and the binary files stored beside it.
 * loadTextureInfo looks in the index's folder for data, thumbnail and toc files for each of the
 * DXT, ETC and PVR formats, plus an uncompressed thumbnail, and sets the game from name lists or
 * the caller. scanCache parses the index into texture and category rows and reads each format the
 * CacheFile reports through TexturesRepository. It then checks every texture row against
 * per-format id counts, marking rows with no match and flagging the whole cache as corrupted.
 * Progress is reported once before the formats and once after each one.
 */
package com.ixrorix.txdw.store

import android.net.Uri
import android.util.Log
import com.ixrorix.txdw.TXD_Tool
import com.ixrorix.txdw.file.CacheFile
import com.ixrorix.txdw.file.TextureEntry
import com.ixrorix.txdw.file.TextureHeader
import com.ixrorix.txdw.store.names.KnownCaches
import com.ixrorix.txdw.texture.ModelDefinition
import com.ixrorix.txdw.texture.TextureDescriptor
import com.ixrorix.txdw.texture2.Logger
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException

class CacheRepository {

    /**
     * Reads the thumbnail headers, toc offsets and texture entries of each format for scanCache.
     */
    private val scanner = TexturesRepository()

    // 16-bit hash of the UTF-8 bytes of a name
    private fun hashName(string: String): Int {
        // Each byte is signed, so bytes above 0x7F subtract, and each step computes hash*33 + b
        // with silent Int overflow; for "ab" that is 97, then 97*33+98 = 3299, then 3299 + (3299
        // shr 5 = 103) = 3402, kept in the low 16 bits.
        var hash = 0
        string.toByteArray().forEach { b ->
            hash += b + (hash shl 5)
        }

        hash += (hash shr 5)
        return hash and 0xFFFF
    }

    /**
     * Gives 0 to 4, the total that CacheProgress reports, and it tests the same flags scanCache
     * branches on, so the progress count ends exactly at this total.
     */
    private fun countFormats(cacheFile: CacheFile): Int {
        var count = 0
        if (cacheFile.hasDxt) {
            count++
        }
        if (cacheFile.hasEtc) {
            count++
        }
        if (cacheFile.hasPvr) {
            count++
        }
        if (cacheFile.hasUnc) {
            count++
        }
        return count
    }

    /**
     * Returns null when no DXT, ETC or PVR companion file exists, or when anything throws, such as
     * a null URI path, a name without a dot or a missing parent folder. Finding one or two files
     * of a format avoids null but does not enable that format.
     */
    private fun loadTextureInfo(path: String, game: Int): CacheFile? {
        try {
            val cacheFile = CacheFile()

            cacheFile.path = Uri.parse(path).path!!

            val uri = Uri.parse(path)
            val originalTxdFile = File(uri.path)
            var dxtData = "" // path of DXT data
            var dxtThumb = "" // path of DXT thumbnail
            var dxtToc = "" // path of DXT toc
            var etcData = ""// path of ETC data
            var etcThumb = ""// path of ETC thumbnail
            var etcToc = ""// path of ETC toc
            var pvrData = ""// path of PVR data
            var pvrThumb = ""// path of PVR thumbnail
            var pvrToc = ""// path of PVR toc
            var uncThumb = ""// path of uncompressed thumbnail
            var dxtFiles = 0
            var etcFiles = 0
            var pvrFiles = 0
            var uncFiles = 0

            // The index name without its last extension, plus a dot: for "abc.txt" this gives
            // "abc.", so the companions are "abc.dxt.dat", "abc.dxt.tmb", "abc.dxt.toc" and so on.
            val fileNameToMatch = with(originalTxdFile) { name.substring(0, name.lastIndexOf(".")) } + "."

            // search file
            originalTxdFile.parentFile.listFiles().forEach { file ->
                if (file.name == fileNameToMatch + "dxt.dat") {
                    dxtData = file.absolutePath
                    dxtFiles++
                }
                if (file.name == fileNameToMatch + "dxt.tmb") {
                    dxtThumb = file.absolutePath
                    dxtFiles++
                }
                if (file.name == fileNameToMatch + "dxt.toc") {
                    dxtToc = file.absolutePath
                    dxtFiles++
                }
                if (file.name == fileNameToMatch + "etc.dat") {
                    etcData = file.absolutePath
                    etcFiles++
                }
                if (file.name == fileNameToMatch + "etc.tmb") {
                    etcThumb = file.absolutePath
                    etcFiles++
                }
                if (file.name == fileNameToMatch + "etc.toc") {
                    etcToc = file.absolutePath
                    etcFiles++
                }
                if (file.name == fileNameToMatch + "pvr.dat") {
                    pvrData = file.absolutePath
                    pvrFiles++
                }
                if (file.name == fileNameToMatch + "pvr.tmb") {
                    pvrThumb = file.absolutePath
                    pvrFiles++
                }
                if (file.name == fileNameToMatch + "pvr.toc") {
                    pvrToc = file.absolutePath
                    pvrFiles++
                }
                if (file.name == fileNameToMatch + "unc.tmb") {
                    uncThumb = file.absolutePath
                    uncFiles++
                }
            }

            // A folder holding only the uncompressed thumbnail still gives null, since that file
            // is not counted here.
            if (dxtFiles == 0 && etcFiles == 0 && pvrFiles == 0) {
                return null
            }

            // Each name can match at most one file in a folder, so a count of 3 means data,
            // thumbnail and toc are all present.
            if (dxtFiles == 3) {
                cacheFile.isDxtEnabled = true
                cacheFile.dxtData = dxtData
                cacheFile.dxtThumb = dxtThumb
                cacheFile.dxtToc = dxtToc
            }
            if (etcFiles == 3) {
                cacheFile.isEtcEnabled = true
                cacheFile.etcData = etcData
                cacheFile.etcThumb = etcThumb
                cacheFile.etcToc = etcToc
            }
            if (pvrFiles == 3) {
                cacheFile.isPvrEnabled = true
                cacheFile.pvrData = pvrData
                cacheFile.pvrThumb = pvrThumb
                cacheFile.pvrToc = pvrToc
            }
            if (uncFiles == 1) {
                cacheFile.isUncEnabled = true
                cacheFile.uncThumb = uncThumb
            }
            // The SA list wins when a name is on both lists; a name on neither keeps the
            // default game.
            if (KnownCaches.Lists.saNames().contains(originalTxdFile.name)) {
                cacheFile.game = 2
            } else {
                if (KnownCaches.Lists.vcNames().contains(originalTxdFile.name)) {
                    cacheFile.game = 1
                }
            }
            // A nonzero game argument overrides what the name lists chose; zero leaves that
            // choice in place.
            if (game != 0) {
                cacheFile.game = game
            }
            return cacheFile
        } catch (e: Throwable) {
            Log.e(TAG, e.message ?: e.toString())
        }
        return null
    }

    /**
     * Builds a multiset of entry ids, for example ids [5, 5, 9] give {5=2, 9=1}, so duplicate
     * textures can each be matched once.
     */
    private fun countTextures(list: List<TextureEntry>, storage: MutableMap<Int, Int>) =
        list.forEach { texture ->
            if (storage.containsKey(texture.id)) {
                storage[texture.id] = storage.getValue(texture.id) + 1
            } else {
                storage[texture.id] = 1
            }
        }


    /**
     * Consumes one occurrence and removes the key when it reaches zero, so a later containsKey
     * reports that id as used up; {5=2} becomes {5=1} and then {}. A missing key is ignored.
     */
    private fun decrementCount(storage: MutableMap<Int, Int>, key: Int) {
        if (storage.containsKey(key)) {
            if (storage.getValue(key) > 1) {
                storage[key] = storage.getValue(key) - 1
            } else {
                storage.remove(key)
            }
        }
    }

    /**
     * Builds the same id multiset as countTextures, but over thumbnail headers.
     */
    private fun countThumbnails(list: List<TextureHeader>, storage: MutableMap<Int, Int>) =
        list.forEach { t ->
            if (storage.containsKey(t.id)) {
                storage[t.id] = storage.getValue(t.id) + 1
            } else {
                storage[t.id] = 1
            }
        }

    /**
     * Returns null only when loadTextureInfo does; otherwise it returns the CacheFile filled with
     * parsed rows, read entries and corruption marks.
     */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun scanCache(path: String, game: Int, onStatusChanged: (CacheProgress) -> Unit): CacheFile? {
        val textureInfo = ArrayList<TextureDescriptor>()
        val categoryInfo = ArrayList<ModelDefinition>()
        val modelInfo = ArrayList<Any>()
        val animationInfo = ArrayList<Any>()

        val cacheFile = loadTextureInfo(path, game) ?: return null

        // The index is opened through the content resolver from the URI, while its companion files
        // were found through the file system path.
        val reader = BufferedReader(InputStreamReader(TXD_Tool.instance.contentResolver.openInputStream(Uri.parse(path))))
        reader.useLines {
            it.forEach {
                try {
                    // Lines of three characters or fewer are skipped. A line starting with "cat"
                    // becomes a ModelDefinition, and any other line becomes a TextureDescriptor
                    // whose nameHash is later compared with the ids read from the cache. A line
                    // that fails to parse is logged and dropped, and the scan goes on.
                    if (it.length > 3) {
                        val type = it.substring(0, 3)
                        if (type != "cat") {
                            val texture = TextureDescriptor(it)
                            texture.nameHash = hashName(texture.name)
                            textureInfo.add(texture)
                        } else {
                            categoryInfo.add(ModelDefinition(it))
                        }
                    } else {
                        Log.e(TAG, "Not enough line length. Skipping this line...")
                    }

                } catch (e: Exception) {
                    Logger.log("Unable to parse line: $it")
                    Logger.log(e)
                }
            }
        }
        reader.close()

        var count = 0
        val availableFormats = countFormats(cacheFile)
        // For example, with DXT and uncompressed data present this reports 0/2, then 1/2 after DXT
        // and 2/2 after the uncompressed pass.
        onStatusChanged(CacheProgress(0, availableFormats))
        // The format code passed to the scanner is 1 for DXT, 2 for ETC, 3 for PVR and 4 for
        // uncompressed thumbnails.
        if (cacheFile.hasDxt) {
            Log.i(TAG, "dxt")
            // read DXT thumbnails
            val dxtTooltips = scanner.readTextureHeaders(
                cacheFile.dxtThumb,
                cacheFile.game,
                1,
                TXD_Tool.instance
            )
            // read toc
            val tooltips = scanner.readOffsets(cacheFile.dxtToc, TXD_Tool.instance)
            // read textures
            val dxt = scanner.readTextures(
                cacheFile.dxtData,
                tooltips,
                cacheFile.game,
                1,
                TXD_Tool.instance
            )

            // Each Texture row uses up one occurrence per table. If the index lists a name twice
            // but the data holds its hash once, the second row misses and is marked. Two names
            // with the same 16-bit hash share one count.
            val dxtCount = LinkedHashMap<Int, Int>()
            val dxtTCount = LinkedHashMap<Int, Int>()
            countTextures(dxt, dxtCount)
            countThumbnails(dxtTooltips, dxtTCount)
            Log.i(TAG, "dxt check")
            textureInfo.forEach {
                if (it.type == "Texture") {
                    // Only "Texture" rows are checked. A miss in either table marks the texture
                    // and flags the cache as corrupted.
                    if (!dxtCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                    } else {
                        decrementCount(dxtCount, it.nameHash)
                    }
                    if (!dxtTCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                    } else {
                        decrementCount(dxtTCount, it.nameHash)
                    }
                }
            }

            onStatusChanged(CacheProgress(++count, availableFormats))
            // Entries are stored even when rows were marked; corruption is recorded only through
            // the flags and never cleared once set.
            cacheFile.dxtEntries = dxt
            cacheFile.dxtThumbnails = dxtTooltips
            Log.i(TAG, "dxt finish")
        }
        if (cacheFile.hasEtc) {
            Log.i(TAG, "etc")
            // read thumbnails
            val tooltips = scanner.readTextureHeaders(
                cacheFile.etcThumb,
                cacheFile.game,
                2,
                TXD_Tool.instance
            )
            // read toc
            val etcToc = scanner.readOffsets(cacheFile.etcToc, TXD_Tool.instance)
            // read textures
            val etc = scanner.readTextures(
                cacheFile.etcData,
                etcToc,
                cacheFile.game,
                2,
                TXD_Tool.instance
            )

            // Same check as DXT over the ETC tables, logging each miss. A row marked by an earlier
            // format stays marked.
            val dxtCount = LinkedHashMap<Int, Int>()
            val dxtTCount = LinkedHashMap<Int, Int>()
            countTextures(etc, dxtCount)
            countThumbnails(tooltips, dxtTCount)
            Log.i(TAG, "etc check")
            textureInfo.forEach {
                if (it.type == "Texture") {
                    if (!dxtCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                        Log.e(TAG, "corrupted " + it.name)
                    } else {
                        decrementCount(dxtCount, it.nameHash)
                    }
                    if (!dxtTCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                        Log.e(TAG, "corrupted " + it.name)
                    }else {
                        decrementCount(dxtTCount, it.nameHash)
                    }
                }
            }
            onStatusChanged(CacheProgress(++count, availableFormats))
            cacheFile.etcEntries = etc
            cacheFile.etcThumbnails = tooltips
            Log.i(TAG, "etc finish")
        }
        if (cacheFile.hasPvr) {
            Log.i(TAG, "pvr")
            // read thumbnails
            val tooltips = scanner.readTextureHeaders(
                cacheFile.pvrThumb,
                cacheFile.game,
                3,
                TXD_Tool.instance
            )
            // read toc
            val etcToc = scanner.readOffsets(cacheFile.pvrToc, TXD_Tool.instance)
            // read textures
            val pvr = scanner.readTextures(
                cacheFile.pvrData,
                etcToc,
                cacheFile.game,
                3,
                TXD_Tool.instance
            )

            // Same check over the PVR tables, with the same logging.
            val dxtCount = LinkedHashMap<Int, Int>()
            val dxtTCount = LinkedHashMap<Int, Int>()
            countTextures(pvr, dxtCount)
            countThumbnails(tooltips, dxtTCount)
            Log.i(TAG, "pvr check")
            textureInfo.forEach {
                if (it.type == "Texture") {
                    if (!dxtCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                        Log.e(TAG, "corrupted " + it.name)
                    } else {
                        decrementCount(dxtCount, it.nameHash)
                    }
                    if (!dxtTCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                        Log.e(TAG, "corrupted " + it.name)
                    } else {
                        decrementCount(dxtTCount, it.nameHash)
                    }
                }
            }
            onStatusChanged(CacheProgress(++count, availableFormats))
            cacheFile.pvrEntries = pvr
            cacheFile.pvrThumbnails = tooltips
            Log.i(TAG, "pvr finish")
        }
        // Only a thumbnail file exists for uncompressed data, so only the thumbnail table is
        // checked.
        if (cacheFile.hasUnc) {
            Log.i(TAG, "unc")
            // read uncompressed thumbnails
            val uncTTooltips = scanner.readTextureHeaders(
                cacheFile.uncThumb,
                cacheFile.game,
                4,
                TXD_Tool.instance
            )

            // process textures
            val dxtTCount = LinkedHashMap<Int, Int>()
            countThumbnails(uncTTooltips, dxtTCount)
            Log.i(TAG, "unc check")
            textureInfo.forEach {
                if (it.type == "Texture") {
                    if (!dxtTCount.containsKey(it.nameHash)) {
                        it.isMarked = true
                        cacheFile.isCorrupted = true
                        Log.e(TAG, "corrupted " + it.name)
                    } else {
                        decrementCount(dxtTCount, it.nameHash)
                    }
                }
            }
            onStatusChanged(CacheProgress(++count, availableFormats))
            cacheFile.uncThumbnails = uncTTooltips
            Log.i(TAG, "unc finish")
        }


        // Marked rows stay in the list so callers can tell which textures failed the checks.
        cacheFile.textures = textureInfo
        cacheFile.categoryInfo = categoryInfo
        Log.i(TAG, "all finish")
        Log.i(TAG, textureInfo.size.toString())
        Log.i(TAG, modelInfo.size.toString())
        Log.i(TAG, animationInfo.size.toString())

        return cacheFile
    }

    /**
     * Number of formats finished so far, out of the total that countFormats found.
     */
    class CacheProgress(
        val current: Int,
        val total: Int
    )

    companion object {
        private val TAG = "TXD Tool - CacheRep"
    }

}
