/*
 * Routes clicks on Leanback browse-row items to screens in the TV home activity. onItemClicked
 * works out a row id, from the clicked row or else from getParent(0L), then branches on the item's
 * runtime type: videos, purchases and collections open detail or category fragments through
 * navigateToFragment, and a view-all card opens the category for that row. An extra file instead
 * shows a message dialog that names the brand website in bold white. Implementers supply
 * getActivity and may override getParent, and when getActivity returns null the click is ignored.
 */
package tv.vhx.tv

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.tv.category.TvCategoryFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvMessageDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded

interface DefaultItemViewClickedListener : OnItemViewClickedListener {
    fun getActivity(): TvHomeActivity?
    fun getParent(rowId: Long): Item? { return null }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // With no row and no parent item, rowId is null, so a video opens without a category id
        // and a view-all click does nothing.
        val rowId = row?.id ?: getParent(0L)?.id

        getActivity()?.apply {
            when(item) {
                is Video -> navigateToFragment(getVideoFragment(item, rowId))
                is Purchase -> navigateToFragment(getPurchaseFragment(item))
                is Collection -> navigateToFragment(getCollectionFragment(item))
                is CardPresenter.ViewAll -> {
                    // A view-all card can only open a category when some id is known, so this
                    // return leaves onItemClicked without navigating.
                    if (rowId == null) {
                        return
                    }
                    navigateToFragment(getCategoryFragment(rowId))
                }
                is ExtraFile -> {
                    // Dropping the scheme shows only the host and path in the dialog text.
                    val website = Branded.website.removePrefix("http://").removePrefix("https://")
                    val message = String.format(VHXApplication.getString(R.string.item_details_dialog_extras_not_supported_text), website)

                    val spannable = SpannableString(message)

                    // Both spans start at the first place the website text appears in the
                    // formatted message and run for its length.
                    spannable.indexOf(website).let {
                        val end = it + website.length

                        spannable.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            it,
                            end,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )

                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            it,
                            end,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                    TvMessageDialog.newInstance(spannable)
                        .show(supportFragmentManager)
                }
                else -> {}
            }
        }
    }

    private fun getVideoFragment(video: Video, categoryId: Long?) : Fragment {
        return TvItemDetailsFragment.newInstance(video, categoryId)
    }

    private fun getCollectionFragment(collection: Collection) : Fragment {
        // Series and movie collections open the detail screen, and every other collection type
        // falls through to a category listing opened with false.
        when (collection.type) {
            CollectionType.SERIES,
            CollectionType.MOVIE -> {
                return TvItemDetailsFragment.newInstance(collection)
            }
            else -> {}
        }

        return TvCategoryFragment.newInstance(collection.id, false)
    }

    private fun getPurchaseFragment(purchase: Purchase) : Fragment {
        return TvItemDetailsFragment.newInstance(purchase)
    }

    private fun getCategoryFragment(categoryId: Long) : Fragment {
        // The second argument is true only for the purchases category.
        return TvCategoryFragment.newInstance(categoryId, categoryId == PurchaseManager.PURCHASE_COLLECTION_FAKE_ID)
    }
}
