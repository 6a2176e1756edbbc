/*
 * Picks a presenter for each row of the details screen by the row's class. DetailsOverviewRow
 * items go to the overview presenter, which forwards action clicks to the given listener, and
 * ListRow items go to a list presenter. Both presenters are built once in init and kept in an
 * inner ClassPresenterSelector, and both overrides delegate to it.
 */
package tv.vhx.tv.details.presenter

import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import tv.vhx.tv.presenter.NoAlphaRowHeaderPresenter

class ItemDetailsPresenterSelector(actionListener: OnActionClickedListener) : PresenterSelector() {
    private val selector = ClassPresenterSelector()

    init {
        // OverviewPresenter which has two elements
        val overviewPresenter = ItemDetailsOverviewRowPresenter().apply {
            setOnActionClickedListener(actionListener)
            isParticipatingEntranceTransition = false
        }

        // ItemsPresenter, showing a row of items
        val listRowPresenter = ListRowPresenter(4).apply {
            headerPresenter = NoAlphaRowHeaderPresenter()
            setSelectEffectEnabled(false)
        }

        selector.addClassPresenter(DetailsOverviewRow::class.java, overviewPresenter)
        selector.addClassPresenter(ListRow::class.java, listRowPresenter)

    }

    override fun getPresenter(item: Any?): Presenter = selector.getPresenter(item)

    override fun getPresenters(): Array<Presenter> = selector.presenters
}
