package com.ixrorix.txdw.file

import com.ixrorix.txdw.texture.ModelDefinition
import com.ixrorix.txdw.texture.TextureDescriptor

/**
 * A scanned texture cache: the .txt listing, the files of each format found beside it, and what
 * CacheRepository read from them. RebuildService reads it through the Java getters.
 */
class CacheFile {
    @get:JvmName("getTxtPath")
    var path: String = ""
    /** 1 VC (8-byte headers), 2 SA (16-byte headers). */
    var game: Int = 0
    /** Set when a listed texture lacks its data or thumbnail. */
    var isCorrupted: Boolean = false

    @get:JvmName("hasDxt")
    var isDxtEnabled: Boolean = false
    @get:JvmName("hasEtc")
    var isEtcEnabled: Boolean = false
    @get:JvmName("hasPvr")
    var isPvrEnabled: Boolean = false
    @get:JvmName("hasUnc")
    var isUncEnabled: Boolean = false
    val hasDxt get() = isDxtEnabled
    val hasEtc get() = isEtcEnabled
    val hasPvr get() = isPvrEnabled
    val hasUnc get() = isUncEnabled

    @get:JvmName("getDxtDatPath") var dxtData: String = ""
    @get:JvmName("getDxtTmbPath") var dxtThumb: String = ""
    @get:JvmName("getDxtTocPath") var dxtToc: String = ""
    @get:JvmName("getEtcDatPath") var etcData: String = ""
    @get:JvmName("getEtcTmbPath") var etcThumb: String = ""
    @get:JvmName("getEtcTocPath") var etcToc: String = ""
    @get:JvmName("getPvrDatPath") var pvrData: String = ""
    @get:JvmName("getPvrTmbPath") var pvrThumb: String = ""
    @get:JvmName("getPvrTocPath") var pvrToc: String = ""
    @get:JvmName("getUncTmbPath") var uncThumb: String = ""

    @get:JvmName("getDxtDatEntries") var dxtEntries: List<TextureEntry> = emptyList()
    @get:JvmName("getEtcDatEntries") var etcEntries: List<TextureEntry> = emptyList()
    @get:JvmName("getPvrDatEntries") var pvrEntries: List<TextureEntry> = emptyList()
    @get:JvmName("getDxtTmbEntries") var dxtThumbnails: List<TextureHeader> = emptyList()
    @get:JvmName("getEtcTmbEntries") var etcThumbnails: List<TextureHeader> = emptyList()
    @get:JvmName("getPvrTmbEntries") var pvrThumbnails: List<TextureHeader> = emptyList()
    @get:JvmName("getUncTmbEntries") var uncThumbnails: List<TextureHeader> = emptyList()

    /** Every listed texture and alias, marked ones included. */
    var textures: List<TextureDescriptor> = emptyList()
    /** The listing the rebuild writes back: marked textures, whose data it drops, left out. */
    val txtEntries: List<TextureDescriptor> get() = textures.filter { !it.isMarked }
    @get:JvmName("getTxtHeader")
    var categoryInfo: List<ModelDefinition> = emptyList()
}
