/*
 * Routes an incoming open request through IntentResolver, which maps the launching intent to an
 * OpenResult. A ready intent is started at once, and a failure shows a toast. A cache result first
 * asks the user whether the cache belongs to SA or VC, then starts the intent with that choice
 * attached. Every branch except the dialog finishes the activity right away; the dialog branch
 * finishes only after OK. Any exception thrown while resolving is logged and ends the activity.
 */
package com.ixrorix.txdw.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.bycrystalizeid.txdindonesia.R
import com.ixrorix.txdw.texture.OpenResult
import com.ixrorix.txdw.texture2.IntentResolver
import com.ixrorix.txdw.texture2.Logger

class FileOpenActivity : BaseActivity() {

    private val intentResolver: IntentResolver = IntentResolver()

    @SuppressLint("WrongConstant")
    private fun showCacheSelectDialog(intent: Intent) {
        // Changes only when the radio group reports a new check, so pressing OK with no change
        // sends "SA".
        var cacheType = "SA"

        val inflater = layoutInflater

        @SuppressLint("InflateParams")
        val dialogView: View = inflater.inflate(R.layout.choosecache_dialog, null)

        val group: RadioGroup = dialogView.findViewById(R.id.cachegroup)

        group.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.cache_sa -> cacheType = "SA"
                R.id.cache_vc -> cacheType = "VC"
            }
        }

        val dialog = AlertDialog.Builder(this)
            .apply {
                setView(dialogView)
                setTitle(R.string.selectgameforcache)
                // With cancel disabled, back or an outside tap cannot close the dialog, so OK is
                // the only way on.
                setCancelable(false)
                setPositiveButton(R.string.ok) { di, _ ->
                    di.dismiss()

                    // The chosen game is written as the "game" extra on the intent the resolver
                    // produced, just before it is launched.
                    with(intent) {
                        putExtra("game", cacheType)
                    }

                    startActivity(intent)
                    finish()
                }
            }
            .create()

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_open)

        try {
            when (val result = intentResolver.resolve(this.intent)) {
                is OpenResult.Success -> {
                    startActivity(result.data)
                    finish()
                }
                is OpenResult.SelectCache -> {
                    // The activity is not finished here; it stays open behind the dialog until OK
                    // is pressed.
                    showCacheSelectDialog(result.data)
                }
                is OpenResult.Error -> {
                    Toast.makeText(this, R.string.unable_open_external_file, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
            finish()
        }
    }
}
