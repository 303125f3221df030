/*
 * Starts the Trusted Web Activity after repairing share intents, logging them and updating
 * direct-share shortcuts, with two fallbacks if the launch throws. openBrowserFallback uses the
 * intent's data Uri only when it is HTTPS on TARGET_HOST, otherwise DEFAULT_URL, and opens it in
 * another package's Custom Tabs browser. If that also throws, showLocalFailure names both
 * exception classes on screen. The normalization and logging match BattaShareActivity, and the log
 * also includes the data Uri.
 */
package com.lantedor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.google.androidbrowserhelper.trusted.LauncherActivity

/**
 * Trusted Web Activity launcher. If the launch throws, it opens an allowed
 * HTTPS URL in an external Custom Tabs browser, and shows an error message
 * when that fails too.
 */
class SafeLauncherActivity : LauncherActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate because it edits the intent object that the base launch
        // reads.
        normalizeShareIntent(intent)
        logLaunchIntent(intent, "onCreate")
        // Shortcut publishing and usage reporting run on every onCreate, before the launch and
        // whether or not it succeeds.
        BattaShareShortcuts.publish(this)
        // A share that came through one of our direct-share shortcuts carries its id.
        BattaShareShortcuts.reportUsed(this, intent?.getStringExtra(BattaShareShortcuts.EXTRA_SHORTCUT_ID))

        try {
            super.onCreate(savedInstanceState)
        } catch (exc: Exception) {
            Log.e(TAG, "TWA launch failed; falling back to browser", exc)
            openBrowserFallback(exc)
        }
    }

    private fun normalizeShareIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return

        when (sourceIntent.action) {
            Intent.ACTION_SEND -> {
                // An existing EXTRA_STREAM is kept, and the first ClipData Uri is copied in only
                // when it is absent.
                if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) return
                val firstUri = sourceIntent.clipData
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.uri
                    ?: return
                sourceIntent.putExtra(Intent.EXTRA_STREAM, firstUri)
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND ClipData Uri into EXTRA_STREAM")
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val existingStream = sourceIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (!existingStream.isNullOrEmpty()) return
                val clipData = sourceIntent.clipData ?: return
                val collectedUris = ArrayList<Uri>()
                // Items without a Uri are dropped, so a four-item ClipData with one text item
                // gives a list of three Uris.
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index).uri?.let(collectedUris::add)
                }
                if (collectedUris.isEmpty()) return
                sourceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, collectedUris)
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND_MULTIPLE ClipData Uris into EXTRA_STREAM count=${collectedUris.size}")
            }
        }
    }

    private fun logLaunchIntent(sourceIntent: Intent?, phase: String) {
        if (sourceIntent == null) {
            Log.d(TAG, "$phase intent=null")
            return
        }
        val action = sourceIntent.action.orEmpty()
        val type = sourceIntent.type.orEmpty()
        // streamCount is 0 or 1 for ACTION_SEND, the list size for ACTION_SEND_MULTIPLE, and 0 for
        // anything else.
        val streamCount = when (action) {
            Intent.ACTION_SEND_MULTIPLE -> sourceIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.size ?: 0
            Intent.ACTION_SEND -> if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) 1 else 0
            else -> 0
        }
        val clipCount = sourceIntent.clipData?.itemCount ?: 0
        val flags = sourceIntent.flags.toString(16)
        Log.i(TAG, "$phase action=$action type=$type streamCount=$streamCount clipCount=$clipCount flags=0x$flags data=${sourceIntent.data}")
    }

    private fun openBrowserFallback(twaError: Exception) {
        // Read from the activity's intent, so it is the same data Uri that onCreate logged.
        val targetUrl = intent?.data
        // Scheme and host must both match exactly, so an http Uri on TARGET_HOST and an https Uri
        // on another host both fall back to DEFAULT_URL.
        val fallbackUrl = if (
            targetUrl != null &&
            targetUrl.scheme == "https" &&
            targetUrl.host == TARGET_HOST
        ) {
            targetUrl
        } else {
            Uri.parse(DEFAULT_URL)
        }

        try {
            val customTabProvider = CustomTabsClient.getPackageName(this, null)
            // A null or blank provider, or this app as the provider, becomes an exception so the
            // shared catch below shows the local failure screen.
            if (customTabProvider.isNullOrBlank() || customTabProvider == packageName) {
                throw IllegalStateException("No external Custom Tabs provider")
            }

            val customTab = CustomTabsIntent.Builder().build()
            // Pinning the package makes launchUrl open in the chosen provider instead of leaving
            // the choice to the system.
            customTab.intent.setPackage(customTabProvider)
            customTab.launchUrl(this, fallbackUrl)
            // The activity finishes only after launchUrl returns without throwing.
            finish()
        } catch (browserError: Exception) {
            Log.e(TAG, "Browser fallback also failed", browserError)
            showLocalFailure(twaError, browserError)
        }
    }

    private fun showLocalFailure(twaError: Exception, browserError: Exception) {
        val message = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            setPadding(48, 48, 48, 48)
            // Shows both exception class names, the launch error and the browser error, so each
            // failed step can be seen.
            text = "バッタ市場を起動できませんでした。\n\nTWA: ${twaError.javaClass.simpleName}\nBrowser: ${browserError.javaClass.simpleName}"
        }
        setContentView(message)
    }

    companion object {
        private const val TAG = "BattaSafeLauncher"
        private const val DEFAULT_URL = "https://shop.example/"
        private const val TARGET_HOST = "shop.example"
    }
}
