/*
 * Robolectric tests for SafeLauncherActivity and BattaShareActivity. A shadowed package manager
 * registers browsers with chosen URL schemes and Custom Tabs services. This lets the tests force
 * the TWA launch to fail and check several outcomes. The launcher should fall back to a Custom Tab
 * in the default browser. Direct shares should be normalised, restarted and reported. Launches
 * with nowhere to go should show an error text and keep the activity open.
 */
package com.lantedor.app

import android.app.Activity
import android.content.*
import android.content.Intent.*
import android.content.pm.ShortcutManager
import android.net.Uri
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = getApplicationContext<android.app.Application>()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
    /**
     * The content URI used as the shared stream throughout.
     */
    private val uri = Uri.parse("content://p/1")

    // A browser with a Custom Tabs service whose VIEW activity opens only the given schemes.
    private fun browser(pkg: String, vararg schemes: String) = ComponentName(pkg, "$pkg.View").also {
        val pm = shadowOf(app.packageManager)
        val tabs = ComponentName(pkg, "$pkg.Tabs")
        // Returns the VIEW activity's component, so it can be made the preferred handler.
        pm.addActivityIfNotPresent(it)
        pm.addIntentFilterForActivity(it, IntentFilter(ACTION_VIEW).apply { addCategory(CATEGORY_DEFAULT); addCategory(CATEGORY_BROWSABLE); schemes.forEach(::addDataScheme) })
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    /**
     * Only create() runs; the activity is neither started nor resumed.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent) = buildActivity(cls, intent).create().get()

    /**
     * The error screens use a bare TextView as their content view.
     */
    private fun text(a: Activity) = (shadowOf(a).contentView as TextView).text.toString()

    /**
     * True when the intent grants read access to its URIs.
     */
    private fun granted(i: Intent) = i.flags and FLAG_GRANT_READ_URI_PERMISSION != 0

    // A tapped shortcut: explicit VIEW of an app-origin.example URL.
    private fun shortcutIntent(): Intent {
        // Publishing first guarantees the shortcut list is not empty. The first dynamic shortcut's
        // intent is what a tap would send.
        BattaShareShortcuts.publish(app)
        return shortcuts.dynamicShortcuts[0].intent!!.addFlags(FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun failedTwaOpensCustomTabsInDefaultBrowser() {
        // The TWA goes to "a", the first Custom Tabs provider, which opens no https page; "b" is the default browser.
        browser("a", "http")
        val b = browser("b", "http", "https")
        // Making b the preferred http VIEW handler makes it the default browser.
        app.packageManager.addPreferredActivity(IntentFilter(ACTION_VIEW).apply { addDataScheme("http") }, IntentFilter.MATCH_CATEGORY_SCHEME, arrayOf(b), b)
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of silently succeeding.
        shadowOf(app).checkActivities(true)
        val link = "https://shop.example/item/1"
        // Covers a normal launch, an https link and a shortcut tap. Each must end in a Custom Tab
        // on b for the expected URL, carrying a session extra, with the launcher finishing.
        for ((intent, url) in listOf(
            app.packageManager.getLaunchIntentForPackage(app.packageName)!! to "https://shop.example/",
            Intent(ACTION_VIEW, Uri.parse(link)).addFlags(FLAG_ACTIVITY_NEW_TASK) to link,
            shortcutIntent() to "https://shop.example/",
        )) {
            val activity = start(SafeLauncherActivity::class.java, intent)
            val tab = shadowOf(app).nextStartedActivity
            assertEquals(url to "b", tab.dataString to tab.`package`)
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION) && activity.isFinishing)
        }
    }

    @Test
    fun directSharePublishesReportsAndPassesStream() {
        // The share names one of our shortcut ids, so that shortcut's use should be reported.
        val share = Intent(ACTION_SEND).setType("image/png").putExtra(BattaShareShortcuts.EXTRA_SHORTCUT_ID, "share_photo")
        // The stream is given only in ClipData. The restarted intent must carry it as EXTRA_STREAM
        // with read permission granted.
        share.clipData = ClipData.newRawUri(null, uri)
        start(SafeLauncherActivity::class.java, share)
        // Restarted in a new task with the normalised share.
        val next = shadowOf(app).nextStartedActivity
        assertTrue(next.getParcelableExtra<Uri>(EXTRA_STREAM) == uri && granted(next))
        // Handling the share also publishes the four share shortcuts.
        assertEquals(4, shortcuts.dynamicShortcuts.size)
        assertEquals(listOf("share_photo"), shadowOf(shortcuts).reportedShortcutsUsed)
    }

    @Test
    fun shareNormalisation() {
        val u2 = Uri.parse("content://p/2")
        // Clip order is uri, then a text item with no URI, then u2.
        val clip = ClipData.newRawUri(null, uri).apply { addItem(ClipData.Item("text")); addItem(ClipData.Item(u2)) }
        // Returns the intent the activity holds after create, that is, after the activity has
        // normalised its own intent.
        fun share(action: String, clip: ClipData, vararg stream: Uri) = start(BattaShareActivity::class.java,
            Intent(action).setType("image/*").apply { clipData = clip; stream.forEach { putExtra(EXTRA_STREAM, it) } }).intent
        // SEND with no EXTRA_STREAM takes the clip's first URI and grants read access.
        share(ACTION_SEND, clip).let { assertTrue(it.getParcelableExtra<Uri>(EXTRA_STREAM) == uri && granted(it)) }
        // An explicit EXTRA_STREAM wins over the clip.
        assertEquals(u2, share(ACTION_SEND, clip, u2).getParcelableExtra<Uri>(EXTRA_STREAM))
        // SEND_MULTIPLE collects every URI in the clip, in order, skipping the text item.
        share(ACTION_SEND_MULTIPLE, clip).let { assertTrue(it.getParcelableArrayListExtra<Uri>(EXTRA_STREAM) == listOf(uri, u2) && granted(it)) }
        // A clip with no URIs yields neither a stream nor a grant.
        share(ACTION_SEND_MULTIPLE, ClipData.newPlainText(null, "t")).let { assertFalse(it.hasExtra(EXTRA_STREAM) || granted(it)) }
    }

    @Test
    fun failedLaunchesShowErrorsAndStay() {
        shadowOf(app).checkActivities(true)
        // No browser is registered yet, so both the launcher's TWA attempt and its browser attempt
        // fail.
        val launcher = start(SafeLauncherActivity::class.java, shortcutIntent())
        // The share's TWA goes to "a", which opens no https page.
        browser("a", "http")
        // The share starts in its own task. With only "a" registered, its TWA launch fails.
        val share = start(BattaShareActivity::class.java, Intent(ACTION_SEND).setType("image/png").addFlags(FLAG_ACTIVITY_NEW_TASK))
        // The launcher lists each failed attempt with its exception's class name. The share's text
        // begins with its failure message followed by the exception.
        assertTrue(text(launcher).endsWith("TWA: ActivityNotFoundException\nBrowser: IllegalStateException"))
        assertTrue(text(share).startsWith("バッタシェアの起動に失敗しました。\n\nActivityNotFoundException\n"))
        // Neither activity finishes, so the error text stays on screen.
        assertFalse(launcher.isFinishing || share.isFinishing)
    }
}
