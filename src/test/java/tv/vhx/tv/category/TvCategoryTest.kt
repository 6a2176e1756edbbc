/*
 * Robolectric test, on a TV configuration, that the "View all" card of a home row opens that row's
 * category. The leanback feature is set before each test so that launchApp yields the TV home.
 * descendants walks the view tree, and viewAllOfRowWith uses it to find the ListRowView holding a
 * given item. It then finds that row's shown "View all" text and clicks its nearest clickable
 * ancestor, since the text itself may not take clicks.
 */
package tv.vhx.tv.category

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRowView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.AppTest
import tv.vhx.tv.home.TvHomeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvCategoryTest : AppTest() {

    @Before
    fun onTv() {
        // The leanback feature must be set before launch so the launcher picks the TV home.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    /**
     * A lazy pre-order walk: the view itself, then each child's subtree in child order, with
     * nothing more for views that are not groups.
     */
    private fun descendants(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { descendants(group.getChildAt(it)) } } ?: emptySequence())

    /** Taps the "View all" card of the home row that shows [rowItem]. */
    private fun Activity.viewAllOfRowWith(rowItem: String) = descendants(window.decorView)
        .filterIsInstance<ListRowView>()
        .first { row -> descendants(row).any { it is TextView && it.isShown && it.text.toString() == rowItem } }
        .let { row -> descendants(row).first { it is TextView && it.isShown && it.text.toString() == "View all" } }
        .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }

    @Test
    fun `View all on a home row opens its category with the category's items`() {
        signIn()
        val tv = launchApp() as TvHomeActivity
        // The row's item must be shown before its "View all" card is looked for.
        assertTrue(waitUntil { tv.shownTexts().contains("Harmony Basics") })

        tv.viewAllOfRowWith("Harmony Basics")
        assertTrue(waitUntil {
            // The wait needs both a visible TvCategoryFragment and the category's items on screen.
            tv.supportFragmentManager.fragments.any { it is TvCategoryFragment && it.isVisible } &&
                tv.shownTexts().containsAll(listOf("Classics", "The Last Chorus", "Vocal Warm-ups", "Harmony Basics"))
        })
    }
}
