/*
 * Shows an info screen that the OK button closes, and on destroy records in the default shared
 * preferences that the notice under "update2" was seen.
 */
package com.ixrorix.txdw.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.bycrystalizeid.txdindonesia.R

class EventActivity : AppCompatActivity() {

    private val updateKey = "update2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        setTitle(R.string.info)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<android.view.View>(R.id.okbutton).setOnClickListener {
            finish()
        }
    }

    /**
     * Marking here rather than in the OK handler means leaving by back navigation also counts as
     * seen.
     */
    override fun onDestroy() {
        super.onDestroy()
        markUpdateSeen()
    }

    fun markUpdateSeen() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        prefs.edit {
            putBoolean(updateKey, true)
        }
    }
}
