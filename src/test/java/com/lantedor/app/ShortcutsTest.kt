/*
 * Robolectric tests for BattaShareShortcuts. publish must install four share shortcuts with fixed
 * ids, ranks and categories, all opening SafeLauncherActivity. It must also remove dynamic
 * shortcuts whose ids lack the share_ prefix, both immediately and again 3 s and 10 s later.
 * reportUsed must forward only our own ids.
 */
package com.lantedor.app

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
    private val app = getApplicationContext<android.app.Application>()
    private val manager = app.getSystemService(ShortcutManager::class.java)!!

    /**
     * Adds one dynamic shortcut, using the id as its label too.
     */
    private fun add(id: String) = manager.addDynamicShortcuts(listOf(ShortcutInfo.Builder(app, id).setShortLabel(id).setIntent(Intent(Intent.ACTION_VIEW)).build()))

    /**
     * Any id not starting with share_ counts as foreign.
     */
    private fun foreign() = manager.dynamicShortcuts.map { it.id }.filterNot { it.startsWith("share_") }

    @Test
    fun publishAddsOursAndPrunesForeignNowAfter3sAnd10s() {
        add("x")
        BattaShareShortcuts.publish(app)
        val ours = manager.dynamicShortcuts.sortedBy { it.rank }
        assertEquals(listOf("share_quick_sell", "share_photo", "share_battle", "share_my_gacha"), ours.map { it.id })
        assertEquals(listOf(0, 1, 2, 3), ours.map { it.rank })
        assertEquals(listOf("IMAGE", "IMAGE", "IMAGE", "MEDIA").map { "com.lantedor.app.category.SHARE_$it" }, ours.map { it.categories!!.single() })
        assertEquals(setOf(SafeLauncherActivity::class.java.name), ours.map { it.intent!!.component!!.className }.toSet())
        assertEquals(listOf<String>(), foreign())
        val looper = shadowOf(Looper.getMainLooper())
        // y is added after publish and must survive until 1 ms before the 3 s prune. z is added
        // then and must survive until the 10 s prune, 7 s later. Idling wait minus 1 ms, then 1 ms
        // more, pins each prune to its exact time.
        for ((id, wait) in listOf("y" to 3000L, "z" to 7000L)) {
            add(id)
            looper.idleFor(wait - 1, MILLISECONDS)
            assertEquals(listOf(id), foreign())
            looper.idleFor(1, MILLISECONDS)
            assertEquals(listOf<String>(), foreign())
        }
    }

    @Test
    fun reportUsedOnlyForOurIds() {
        // A foreign id and null must both be ignored.
        listOf("share_battle", "foreign", null).forEach { BattaShareShortcuts.reportUsed(app, it) }
        assertEquals(listOf("share_battle"), shadowOf(manager).reportedShortcutsUsed)
    }
}
