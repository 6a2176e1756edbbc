package tv.vhx.lists

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.lists.mylist.MyListFragment
import tv.vhx.lists.offline.OfflineListFragment
import tv.vhx.lists.tvod.PurchaseListFragment
import tv.vhx.tvod.PurchaseManager

/**
 * The Library tab's pages: My List, Offline, and Purchases while the user has any. [onPageCountChanged]
 * hears the page count whenever the purchases page comes or goes.
 */
class ListsPagerAdapter(
    fragmentManager: FragmentManager,
    private val onPageCountChanged: (Int) -> Unit
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    enum class Tab(val index: Int, val titleRes: Int) {
        MY_LIST(0, R.string.library_tabs_my_list_title_text),
        OFFLINE(1, R.string.library_tabs_offline_title_text),
        PURCHASES(2, R.string.library_tabs_purchases_title_text)
    }

    private var showPurchases = false
    private val pages = mutableMapOf<Int, Fragment>()
    private var purchasesDisposable: Disposable? = null

    override fun getCount() = if (showPurchases) 3 else 2

    override fun getItem(position: Int): Fragment = when (position) {
        Tab.MY_LIST.index -> MyListFragment()
        Tab.OFFLINE.index -> OfflineListFragment()
        // An empty page may only not have read its stored purchases yet: the server is asked again.
        else -> PurchaseListFragment().apply { onPurchasesFetched = { if (it) setShowPurchases(true) else reloadPurchasesTab() } }
    }

    override fun getPageTitle(position: Int): CharSequence =
        VHXApplication.getString(Tab.values()[position].titleRes)

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { pages[position] = it as Fragment }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        pages.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItemPosition(`object`: Any): Int =
        if (`object` is PurchaseListFragment && !showPurchases) PagerAdapter.POSITION_NONE else PagerAdapter.POSITION_UNCHANGED

    /** Shows the purchases page when the user has purchases, and takes it off otherwise. */
    fun reloadPurchasesTab() {
        purchasesDisposable?.dispose()
        // The server's purchases (stored as they come); the stored ones when it can't be reached.
        purchasesDisposable = VimeoOTTApiClient.PurchaseApiClient.getPurchases().map { it.isNotEmpty() }
            .onErrorResumeNext(PurchaseManager.hasPurchases())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ setShowPurchases(it) }, { })
    }

    fun notifyEnteredOnForeground(position: Int) {
        (pages[position] as? BaseFragment)?.onEnteredForeground()
    }

    fun notifyEnteredOnBackground(position: Int) {
        (pages[position] as? BaseFragment)?.onEnteredBackground()
    }

    private fun setShowPurchases(show: Boolean) {
        if (show == showPurchases) return
        showPurchases = show
        notifyDataSetChanged()
        onPageCountChanged(count)
    }
}
