/*
 * Publishes four fixed dynamic shortcuts, each tagged with one share category, and each opening
 * SafeLauncherActivity with a VIEW intent on an app-origin URL. publish() adds them in list order
 * and then prunes any dynamic shortcut not in that list, immediately and twice more on the main
 * looper. targetForShortcutId() maps a shortcut id back to its target name, and reportUsed()
 * reports usage only for those ids.
 */
package com.lantedor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Publishes dynamic shortcuts in the com.lantedor.app.category.SHARE_* categories so the
 * system share sheet can show them as direct share targets pointing at SafeLauncherActivity.
 */
object BattaShareShortcuts {
    /**
     * Publish sets each shortcut's category set to exactly one of these two values, taken from its
     * Def.
     */
    private const val CATEGORY_MEDIA = "com.lantedor.app.category.SHARE_MEDIA"
    private const val CATEGORY_IMAGE = "com.lantedor.app.category.SHARE_IMAGE"
    const val EXTRA_SHORTCUT_ID = "android.intent.extra.shortcut.ID"

    /**
     * Each Def's launchPath is appended to this origin, so "/share_import.html?target=photo"
     * becomes ORIGIN followed by that path and query.
     */
    private const val ORIGIN = "https://app-origin.example"

    /**
     * Ids double as shortcut ids and must stay unique, since both lookup and pruning match on
     * them.
     */
    private data class Def(
        val id: String,
        val target: String,
        val shortLabel: String,
        val longLabel: String,
        val category: String,
        val launchPath: String,
    )

    // Publish order sets the rank: share_quick_sell comes first and gets rank 0.
    private val DEFS =
        listOf(
            Def(
                id = "share_quick_sell",
                target = "quick_sell",
                shortLabel = "かんたん出品する",
                longLabel = "バッタ市場でかんたん出品する",
                category = CATEGORY_IMAGE,
                launchPath = "/batta_quick_sell.html",
            ),
            Def(
                id = "share_photo",
                target = "photo",
                shortLabel = "写真ガチャに登録",
                longLabel = "バッタ市場の写真ガチャに登録",
                category = CATEGORY_IMAGE,
                launchPath = "/share_import.html?target=photo",
            ),
            Def(
                id = "share_battle",
                target = "battle",
                shortLabel = "バトルガチャに登録",
                longLabel = "バッタ市場のバトルガチャに登録",
                category = CATEGORY_IMAGE,
                launchPath = "/share_import.html?target=battle",
            ),
            Def(
                id = "share_my_gacha",
                target = "my_gacha",
                shortLabel = "マイガチャに登録",
                longLabel = "バッタ市場のマイガチャに登録",
                category = CATEGORY_MEDIA,
                launchPath = "/share_import.html?target=my_gacha",
            ),
        )

    /** Maps a shortcut id back to its target value, or null if the id isn't one of ours. */
    fun targetForShortcutId(id: String?): String? = DEFS.firstOrNull { it.id == id }?.target

    /**
     * Builds every shortcut before adding any, so an exception from one builder skips adding all
     * of them but still runs the pruning below.
     */
    fun publish(context: Context) {
        try {
            // The index from mapIndexed becomes the rank, so rank follows list position, 0 through
            // 3.
            val shortcuts =
                DEFS.mapIndexed { index, d ->
                    ShortcutInfoCompat.Builder(context, d.id)
                        .setShortLabel(d.shortLabel)
                        .setLongLabel(d.longLabel)
                        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                        .setIntent(
                            Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + d.launchPath))
                                .setClass(context, SafeLauncherActivity::class.java)
                        )
                        .setLongLived(true)
                        .setRank(index)
                        .setCategories(setOf(d.category))
                        .build()
                }
            // Adds to the existing dynamic shortcuts without clearing them, which is why foreign
            // ids are removed separately.
            ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts)
        } catch (e: Exception) {
            // Failing to publish shortcuts must not crash the app.
            Log.w("BattaShareShortcuts", "publish failed", e)
        }
        // Prune foreign dynamic shortcuts now and again after 3 s and 10 s, in case
        // something re-adds them later.
        val appContext = context.applicationContext
        // The application context is captured so the delayed callbacks do not hold the caller's
        // context for up to 10 seconds.
        removeOthers(appContext)
        // Both delays are measured from this call, so the checks run at roughly 3 s and 10 s, not
        // 3 s and 13 s.
        Handler(Looper.getMainLooper()).postDelayed({ removeOthers(appContext) }, 3000L)
        Handler(Looper.getMainLooper()).postDelayed({ removeOthers(appContext) }, 10000L)
    }

    // Removes every dynamic shortcut whose id isn't one of ours.
    private fun removeOthers(context: Context) {
        try {
            val ourIds = DEFS.map { it.id }.toSet()
            // Only dynamic shortcuts are read, so pinned or manifest shortcuts are never
            // candidates for removal.
            val current = ShortcutManagerCompat.getDynamicShortcuts(context)
            val toRemove = current.map { it.id }.filter { it !in ourIds }
            // An empty list skips the remove call entirely.
            if (toRemove.isNotEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(context, toRemove)
            }
        } catch (e: Exception) {
            Log.w("BattaShareShortcuts", "remove failed", e)
        }
    }

    fun reportUsed(context: Context, id: String?) {
        // A null or unknown id has no target and returns early, so id is non-null by the !! below.
        if (targetForShortcutId(id) == null) return
        try {
            // Any exception from reporting is discarded without logging, unlike in publish and
            // removeOthers.
            ShortcutManagerCompat.reportShortcutUsed(context, id!!)
        } catch (_: Exception) {}
    }
}
