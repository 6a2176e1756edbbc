/*
 * Loads the purchase whose id newInstance put in the arguments, then on the main thread binds its
 * name and a PurchaseAdapter to the list. A failed load shows the no-network overlay, and a retry
 * loads again. Adapter actions open a video's detail page or show the overlay. Subscriptions live
 * from view creation until onDestroyView clears them.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.video.VideoDetailFragment

/** A purchase's page, shown as a modal: its name, a start-watching row and its videos ([PurchaseAdapter]). */
class PurchaseFragment : ModalBaseFragment() {

    companion object {
        private const val ARG_PURCHASE_ID = "Purchase.id"

        fun newInstance(purchaseId: Long) = PurchaseFragment().apply { arguments = bundleOf(ARG_PURCHASE_ID to purchaseId) }
    }

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_collection, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close button goes through the activity's Back handling.
        view.findViewById<View>(R.id.collection_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<RecyclerView>(R.id.collection_items).layoutManager = LinearLayoutManager(context)
        loadPurchase()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        loadPurchase()
    }

    /**
     * Reports Back as not handled by this fragment.
     */
    override fun onBackPressed(): Boolean = false

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Rebinds the rows already shown so they reflect the new sign-in state; nothing happens if
        // the view or adapter is absent.
        findViewById<RecyclerView>(R.id.collection_items)?.adapter?.notifyDataSetChanged()
    }

    private fun loadPurchase() {
        // requireArguments throws if the fragment was not created with arguments.
        VimeoOTTApiClient.PurchaseApiClient.getPurchase(requireArguments().getLong(ARG_PURCHASE_ID))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bind(it) }, { showNoNetworkOverlay() })
            .addTo(disposables)
    }

    private fun bind(purchase: Purchase) {
        // Clears an overlay left by an earlier failed load.
        hideNoNetworkOverlay()
        findViewById<TextView>(R.id.collection_title)?.text = purchase.name
        // Each successful load installs a new adapter, replacing the previous one and its
        // listener.
        findViewById<RecyclerView>(R.id.collection_items)?.adapter = PurchaseAdapter(purchase).apply {
            onPurchaseActionListener = { action ->
                when (action) {
                    is PurchaseActionType.SelectedItem -> action.items.getOrNull(action.position)?.let { item ->
                        homeActivity?.navigateToFragment(VideoDetailFragment.newInstance(item.id), item.id.toString(), action.view.findViewById(R.id.item_thumb))
                    }
                    is PurchaseActionType.NetworkError -> showNoNetworkOverlay()
                    is PurchaseActionType.StartWatching -> Unit
                }
            }
        }
    }
}
