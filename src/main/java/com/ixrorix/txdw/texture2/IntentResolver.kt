/*
 * Maps the data Uri of an incoming intent to an OpenResult by the file name's extension, matched
 * without regard to case. A txd or dff gets its viewer intent. A txt gets a main-screen intent
 * carrying file Uris of the cache files found in its folder. When the txt name is in both known
 * game lists or neither, SelectCache returns that intent without a game extra.
 */
package com.ixrorix.txdw.texture2

import android.content.Intent
import android.net.Uri
import com.ixrorix.txdw.TXD_Tool
import com.ixrorix.txdw.activities.DFFViewActivity
import com.ixrorix.txdw.activities.MainContentActivity
import com.ixrorix.txdw.activities.TXDViewActivity
import com.ixrorix.txdw.store.names.KnownCaches
import com.ixrorix.txdw.texture.OpenResult
import java.io.File

/**
 * Turns a file opened from another app into the intent of the screen that shows it: a .txd or
 * .dff opens its viewer, a game listing .txt with its cache files beside it opens the main screen.
 */
class IntentResolver {

    fun resolve(intent: Intent): OpenResult {
        val uri = intent.data ?: return OpenResult.Error(OpenResult.FailureReason.FILE_NOT_ACCESSIBLE)
        val context = TXD_Tool.instance
        val name = UriPathResolver.getFileName(uri) ?: return OpenResult.Error(OpenResult.FailureReason.FILE_NOT_ACCESSIBLE)
        // A name with no dot gives "", which falls through to the last Error.
        when (name.substringAfterLast('.', "").lowercase()) {
            "txd" -> return OpenResult.Success(Intent(context, TXDViewActivity::class.java).setAction(OPEN).setData(uri))
            "dff" -> return OpenResult.Success(Intent(context, DFFViewActivity::class.java).setAction(OPEN).setData(uri))
            "txt" -> {
                val txt = uri.path?.let { File(it) }
                val folder = txt?.parentFile ?: return OpenResult.Error(OpenResult.FailureReason.FILE_NOT_ACCESSIBLE)
                // For "list.txt", base is "list.", so the loop checks list.dxt.dat, list.dxt.tmb,
                // list.dxt.toc, then the etc and pvr triples.
                val base = txt.name.substringBeforeLast('.') + "."
                val data = Intent(context, MainContentActivity::class.java)
                    .putExtra("txt", Uri.fromFile(txt).toString())
                    .putExtra("txtname", txt.name)
                var found = false
                for (format in arrayOf("dxt", "etc", "pvr")) {
                    val files = arrayOf("dat", "tmb", "toc").map { File(folder, "$base$format.$it") }
                    // A format counts only when all three files exist; several formats can be
                    // added to one intent.
                    if (files.all { it.exists() }) {
                        // Extra keys join format and extension, as in "dxtdat" or "pvrtoc".
                        files.forEach { data.putExtra(format + it.extension, Uri.fromFile(it).toString()) }
                        found = true
                    }
                }
                if (!found) {
                    return OpenResult.Error(OpenResult.FailureReason.CACHE_NOT_FOUND)
                }
                // The uncompressed thumbnail file is optional and never decides success.
                val unc = File(folder, base + "unc.tmb")
                if (unc.exists()) {
                    data.putExtra("unctmb", Uri.fromFile(unc).toString())
                }
                val sa = KnownCaches.Lists.saNames().contains(txt.name)
                val vc = KnownCaches.Lists.vcNames().contains(txt.name)
                // True when the name is in both lists or in neither.
                if (sa == vc) {
                    return OpenResult.SelectCache(data)
                }
                return OpenResult.Success(data.putExtra("game", if (sa) "SA" else "VC"))
            }
        }
        return OpenResult.Error(OpenResult.FailureReason.FILE_NOT_ACCESSIBLE)
    }

    companion object {
        const val OPEN = "com.ixrorix.txdw.action.OPEN"
    }
}
