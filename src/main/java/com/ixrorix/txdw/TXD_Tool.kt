package com.ixrorix.txdw

import android.app.Application
import androidx.room.Room
import com.ixrorix.txdw.database.TXDToolDatabase
import com.ixrorix.txdw.store.CacheRepository

/**
 * The application: the one place that holds the history database and the cache reader.
 */
class TXD_Tool : Application() {

    val database: TXDToolDatabase by lazy {
        Room.databaseBuilder(this, TXDToolDatabase::class.java, "txdtool.db").build()
    }

    val dataStore: CacheRepository by lazy { CacheRepository() }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: TXD_Tool
            private set
    }
}
