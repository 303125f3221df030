/*
 * Moves the Uris of incoming share intents into EXTRA_STREAM, logs what arrived, and then hands
 * that same intent to the LauncherActivity launch in onCreate. Normalization runs before logging,
 * so the log shows the repaired extras. A launch exception is caught and replaced by an on-screen
 * message.
 */
package com.lantedor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import com.google.androidbrowserhelper.trusted.LauncherActivity

/**
 * Share target that copies ClipData Uris into EXTRA_STREAM when the share
 * intent carries none, then launches the Trusted Web Activity. If the launch
 * throws, an error message is shown instead.
 */
class BattaShareActivity : LauncherActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Changes the activity's own intent in place, which super.onCreate then reads, so this
        // call must come first.
        normalizeShareIntent(intent)
        logShareIntent(intent)

        try {
            // Any Exception from the base launch is caught, so the activity stays open and shows a
            // message instead of crashing.
            super.onCreate(savedInstanceState)
        } catch (exc: Exception) {
            Log.e(TAG, "Batta Share TWA launch failed", exc)
            showFailure(exc)
        }
    }

    private fun normalizeShareIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return

        when (sourceIntent.action) {
            Intent.ACTION_SEND -> {
                // An explicit stream takes priority, and ClipData is used only when no stream is
                // present.
                if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) return
                // Only the first ClipData item is used; a missing or empty ClipData, or a first
                // item with no Uri, leaves the intent unchanged.
                val firstUri = sourceIntent.clipData
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.uri
                    ?: return

                sourceIntent.putExtra(Intent.EXTRA_STREAM, firstUri)
                // The read grant is added only when a Uri was actually copied in.
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND ClipData into EXTRA_STREAM")
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val existingStream = sourceIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (!existingStream.isNullOrEmpty()) return
                val clipData = sourceIntent.clipData ?: return
                val collectedUris = ArrayList<Uri>()
                for (index in 0 until clipData.itemCount) {
                    // Items without a Uri, such as text clips, are skipped, so three items with
                    // one text clip give a list of two.
                    clipData.getItemAt(index).uri?.let(collectedUris::add)
                }
                // If no item had a Uri, the intent is left untouched, flags included.
                if (collectedUris.isEmpty()) return

                sourceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, collectedUris)
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND_MULTIPLE count=${collectedUris.size}")
            }
        }
    }

    private fun logShareIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) {
            Log.i(TAG, "share intent=null")
            return
        }
        val action = sourceIntent.action.orEmpty()
        val type = sourceIntent.type.orEmpty()
        // ACTION_SEND counts at most one stream, and other actions report zero even if they carry
        // extras.
        val streamCount = when (action) {
            Intent.ACTION_SEND_MULTIPLE -> sourceIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.size ?: 0
            Intent.ACTION_SEND -> if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) 1 else 0
            else -> 0
        }
        val clipCount = sourceIntent.clipData?.itemCount ?: 0
        // Logged in hex, so FLAG_GRANT_READ_URI_PERMISSION alone appears as flags=0x1.
        val flags = sourceIntent.flags.toString(16)
        Log.i(TAG, "share action=$action type=$type streamCount=$streamCount clipCount=$clipCount flags=0x$flags")
    }

    private fun showFailure(exc: Exception) {
        val message = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 17f
            setPadding(48, 48, 48, 48)
            // Shows the exception's simple class name; unlike SafeLauncherActivity, this activity
            // tries no browser fallback.
            text = "バッタシェアの起動に失敗しました。\n\n${exc.javaClass.simpleName}\n\n共有データを保護するためトップページには移動しません。"
        }
        setContentView(message)
    }

    companion object {
        private const val TAG = "BattaShareActivity"
    }
}
