package com.ixrorix.txdw.texture

import android.content.Intent

sealed class OpenResult {
    enum class FailureReason {
        CACHE_NOT_FOUND, FILE_NOT_ACCESSIBLE
    }

    data class Error(val reason: FailureReason) : OpenResult()
    /**
     * The intent here still lacks the "game" extra, which the chooser dialog adds.
     */
    data class SelectCache(val data: Intent) : OpenResult()
    data class Success(val data: Intent) : OpenResult()
}
