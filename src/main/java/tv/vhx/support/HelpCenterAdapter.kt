/*
 * Backs a help center accordion list. The constructor flattens the sections into one full item
 * list and places a see-all row before each section's eleventh article. updateDisplayedList then
 * filters that list by section state and refreshes the whole RecyclerView. Each row's layout
 * resource doubles as its view type, so creating and binding rows needs no separate type mapping.
 */
package tv.vhx.support

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick

class HelpCenterAdapter(list: List<HelpCenterViewModel.HelpCenterSection>, openArticle: (id: Long) -> Unit
): RecyclerView.Adapter<HelpCenterAdapter.HelpCenterViewHolder>() {

    open class HelpCenterItem constructor(
        val title: String,
        @LayoutRes
        val resourceId: Int,
        val onClick: () -> Unit)
    /**
     * Its click does nothing; a section is only expanded through its see-all row, and nothing here
     * sets it back to false.
     */
    class SectionItem constructor(title: String, var expanded: Boolean): HelpCenterItem(title, SECTION_RESOURCE_ID, {})
    class ArticleItem constructor(title: String, onClick: () -> Unit): HelpCenterItem(title, ARTICLE_RESOURCE_ID, onClick)
    class SeeAllItem constructor(title: String, onClick: () -> Unit): HelpCenterItem(title, SEE_ALL_RESOURCE_ID, onClick)

    companion object {
        @LayoutRes const val SECTION_RESOURCE_ID = R.layout.row_help_center_section
        @LayoutRes const val ARTICLE_RESOURCE_ID = R.layout.row_help_center_article
        @LayoutRes const val SEE_ALL_RESOURCE_ID = R.layout.row_help_center_see_all
        const val MAX_ARTICLES_COUNT = 10
    }

    /**
     * Built once in init and not changed afterwards; displayedList is the filtered copy that the
     * adapter counts and binds.
     */
    private val fullList = mutableListOf<HelpCenterItem>()
    private val displayedList = mutableListOf<HelpCenterItem>()

    init {
        // Set up the full item list from parameters.
        list.forEach { section ->
            val sectionItem = SectionItem(section.name, false)
            fullList.add(sectionItem)
            // At index 10, the eleventh article, a see-all row labeled with the section's full
            // article count goes in first, so a section with ten or fewer articles gets no see-all
            // row.
            section.articles.forEachIndexed { index, article ->
                // Add the "see all" item
                if (index == MAX_ARTICLES_COUNT) {
                    val string = VHXApplication.context.getString(R.string.general_see_all_help_text,
                        section.articles.count())
                    fullList.add(
                        SeeAllItem(
                            title = string,
                            onClick = {
                                sectionItem.expanded = true
                                updateDisplayedList()
                            }
                        )
                    )
                }
                fullList.add(
                    ArticleItem(
                        title = article.title,
                        onClick = { openArticle(article.id) }
                    )
                )
            }
        }
        updateDisplayedList()
    }

    /**
     * Updates the list of items that will be displayed by this Adapter according to the status of the accordion elements.
     * The updated data set will be submitted to the Recycler View.
     */
    internal fun updateDisplayedList() {
        // Example: twelve articles give Section, A0 to A9, SeeAll, A10, A11. When collapsed,
        // SeeAll sets atMaxLength and hides A10 and A11, leaving twelve rows; when expanded,
        // SeeAll is skipped and all thirteen rows show.
        displayedList.clear()
        var capturingSection = false
        var atMaxLength = false
        fullList.forEach {
            when(it) {
                is SectionItem -> {
                    displayedList.add(it)
                    capturingSection = it.expanded
                    // Reset for each section so one section's cap does not hide the next section's
                    // articles.
                    atMaxLength = false
                }
                is SeeAllItem -> {
                    if (!capturingSection) {
                        displayedList.add(it)
                        atMaxLength = true
                    }
                }
                is ArticleItem -> {
                    if (!atMaxLength) {
                        displayedList.add(it)
                    }
                }
            }
        }
        // Rebinds every row, since the visible set can change anywhere in the list.
        notifyDataSetChanged()
    }

    /**
     * viewType is the layout resource returned by getItemViewType, inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, @LayoutRes viewType: Int): HelpCenterViewHolder {
        val view = parent.inflate(viewType)
        return HelpCenterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return displayedList.size
    }

    override fun onBindViewHolder(holder: HelpCenterViewHolder, position: Int) {
        val item = displayedList[position]
        holder.bind(item)
    }

    override fun getItemViewType(position: Int): Int {
        val item = displayedList[position]
        return item.resourceId
    }

    class HelpCenterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Nullable, so a layout without R.id.title just leaves the text unset.
         */
        val title: TextView? by lazy { itemView.findViewById<TextView?>(R.id.title) }

        internal fun bind(item: HelpCenterItem) {
            title?.text = item.title
            // The interval argument is one second converted to milliseconds.
            itemView.onClick(TimeUnit.SECONDS.toMillis(1)) { item.onClick() }
        }
    }
}
