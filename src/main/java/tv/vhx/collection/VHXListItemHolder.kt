/*
 * Binds one list row to a Purchase, Collection or Video item by filling the thumbnail, title,
 * description, duration, progress bar and live badge, and by wiring the row tap and an options
 * dialog. The click listeners capture the item passed to the last bind call, and for videos bind
 * also builds the DownloadActionHandler that later download requests use. User actions leave
 * through a single optional callback as ItemAction values. Watchlist requests run on the io
 * scheduler and report on the main thread, and they are tracked in a CompositeDisposable that each
 * bind clears. The download status subscription is held separately and replaced on each request.
 */
package tv.vhx.collection

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.vimeo.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.formattedSeasonsText
import tv.vhx.api.models.collection.formattedVideosText
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.getFormattedVideosText as getFormattedPurchaseVideosText
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.asyncDownloadStatus
import tv.vhx.util.download.ui.DownloadActionHandler
import tv.vhx.util.imaging.ImageHelper

/**
 * parentCollectionId and screen are only passed on to the watchlist add and remove calls, and
 * isMetadataItem makes a video row show its parent name instead of its description.
 */
class VHXListItemHolder(
    itemView: View,
    val parentCollectionId: Long?,
    val screen: Screen,
    val isMetadataItem: Boolean = false
) : BaseHolder(itemView) {

    companion object {
        const val TRANSITION_PREFIX = "ItemHolder"
    }

    /**
     * Every view lookup is nullable, so one holder serves layouts that omit any of these ids; each
     * write uses ?. and is skipped when the view is absent.
     */
    private val title: TextView? = itemView.findViewById(R.id.item_title)
    private val description: TextView? = itemView.findViewById(R.id.item_description)
    private val videoDuration: TextView? = itemView.findViewById(R.id.collection_item_duration)
    private val thumb: ImageView? = itemView.findViewById(R.id.item_thumb)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.collection_item_progress)
    private val optionsButton: View? = itemView.findViewById(R.id.collection_item_options)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)
    private val itemDivider: View? = itemView.findViewById(R.id.collection_item_divider)

    /**
     * Holds the watchlist subscriptions; bind clears it first, which disposes a pending toggle so
     * its toast and callback cannot fire for a row that now shows another item.
     */
    private val compositeDisposable = CompositeDisposable()

    private var actionHandler: DownloadActionHandler? = null
    /**
     * Kept outside compositeDisposable, so bind does not dispose it; it is disposed only when
     * onDownloadBtnClick runs again.
     */
    private var downloadDisposable: Disposable? = null

    /**
     * Each action carries its item; Selected also carries the row view, and MyList carries the
     * membership state after the toggle succeeded.
     */
    sealed class ItemAction(val item: Item) {
        class Selected(val view: View, item: Item) : ItemAction(item)
        class Download(item: Item) : ItemAction(item)
        class MyList(item: Item, val isOnMyList: Boolean) : ItemAction(item)
        class Share(item: Item) : ItemAction(item)
    }

    private var onItemActionCallback: ((ItemAction) -> Unit)? = null

    fun setOnItemActionCallback(callback: ((ItemAction) -> Unit)?) {
        onItemActionCallback = callback
    }

    /**
     * isLastItem only controls the divider; everything else comes from the item's runtime type and
     * from isPurchaseVideo.
     */
    fun bind(item: Item, isLastItem: Boolean = false) {

        // Clear existing subscriptions
        compositeDisposable.clear()

        ImageHelper.load(thumb, item.listThumbnailOrBlank)
        title?.text = item.name
        decideLock(item.isLocked)

        // Computed once and used both for the video options button visibility and for choosing the
        // dialog options below.
        val isPurchaseVideo = PurchaseManager.isPurchaseVideo(item)

        when (item) {
            is Purchase -> {
                // The count, a space and the plural text are passed through
                // appendExpirationDateTo, and SPANNABLE keeps any spans in the returned text.
                description?.setText(
                    item.appendExpirationDateTo(item.videosCount.toString() + " " + item.getFormattedPurchaseVideosText()),
                    TextView.BufferType.SPANNABLE
                )
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
                // Matches the options chosen below, where only an expired purchase gets onlyRemove
                // and any other purchase gets none.
                optionsButton?.visibility = if (item.isExpired) View.VISIBLE else View.GONE
            }
            is Collection -> {
                // A series with 3 seasons shows "3 " followed by formattedSeasonsText; a zero
                // count, or any other collection type, leaves the description empty.
                val descriptionText: CharSequence = when (item.type) {
                    CollectionType.SERIES -> if (item.seasonsCount > 0) {
                        item.seasonsCount.toString() + " " + item.formattedSeasonsText
                    } else {
                        ""
                    }
                    CollectionType.MOVIE, CollectionType.PLAYLIST -> if (item.videosCount > 0) {
                        item.videosCount.toString() + " " + item.formattedVideosText
                    } else {
                        ""
                    }
                    else -> ""
                }
                description?.setText(descriptionText)
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so rows line up
                // whether or not progress is shown.
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
                optionsButton?.visibility = View.VISIBLE
            }
            is Video -> {
                val plainTextDescription = item.descriptionPlainText
                // Metadata rows show the parent name, which can be null and leave the description
                // blank; other rows fall back to the suffixed duration when the plain-text
                // description is empty.
                val text: CharSequence? = if (isMetadataItem) {
                    item.metadata?.getParentName()
                } else {
                    if (plainTextDescription.isNotEmpty()) {
                        plainTextDescription
                    } else {
                        item.formattedDurationSuffixed
                    }
                }
                description?.text = text

                // formatElapsedTime renders whole seconds as clock text, for example 3725 seconds
                // as 1:02:05.
                videoDuration?.text = DateUtils.formatElapsedTime(item.duration.seconds)
                // The button is hidden only when the video is both a purchase video and a live
                // stream.
                optionsButton?.visibility = if (isPurchaseVideo && item.isLiveStream) View.GONE else View.VISIBLE

                val liveInfo = item.liveInfo
                if (null != liveInfo) {
                    videoDuration?.visibility = View.GONE
                    progressBar?.visibility = View.INVISIBLE
                    liveBadgeView?.visibility = View.VISIBLE
                    // STARTED and DISCONNECTED both count as live and clear the badge label; any
                    // other status keeps the badge and replaces the description with the live info
                    // text.
                    liveBadgeView?.isLive = setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED).contains(liveInfo.status)

                    when (liveInfo.status) {
                        VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                            liveBadgeView?.label = null
                        }
                        else -> {
                            description?.text = liveInfo.description
                        }
                    }
                } else {
                    liveBadgeView?.visibility = View.GONE
                    videoDuration?.visibility = View.VISIBLE

                    // A missing play state counts as 0, so unwatched videos hide the bar rather
                    // than show an empty one.
                    val percentageView = item.playState?.percentageViewed ?: 0
                    if (percentageView > 0) {
                        progressBar?.progress = percentageView
                        progressBar?.visibility = View.VISIBLE
                    } else {
                        progressBar?.visibility = View.INVISIBLE
                    }
                }

                // Rebuilt on every video bind so the handler's actions send Download for this
                // video.
                actionHandler = buildDownloadClickListener(item)
            }
        }

        // A regular video with permission gets all options, a live stream gets noDownload, a
        // purchase video gets onlyDownload, and without permission anything that is not a purchase
        // video gets only share.
        val options = when (item) {
            is Purchase -> {
                if (item.isExpired) {
                    ItemOptionsDialog.onlyRemove
                } else {
                    ItemOptionsDialog.none
                }
            }
            else -> {
                if (!isPurchaseVideo && !PermissionManager.hasPermission()) {
                    ItemOptionsDialog.onlyShare
                } else when (item) {
                    !is Video -> ItemOptionsDialog.noDownload
                    else -> {
                        when {
                            isPurchaseVideo -> ItemOptionsDialog.onlyDownload
                            item.isLiveStream -> ItemOptionsDialog.noDownload
                            else -> ItemOptionsDialog.all
                        }
                    }
                }
            }
        }

        optionsButton?.apply {
            // Each tap disables the button and re-enables it 1000 ms later, so a quick double tap
            // cannot open two dialogs.
            val mDebounceTimes = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@apply.isEnabled = false
                    this@apply.postDelayed({ this@apply.isEnabled = true}, mDebounceTimes)

                    ItemOptionsDialog.showFor(this@apply.context, item, options) { option ->
                        when (option) {
                            OptionSelected.WATCHLIST -> {
                                toggleWatchlist(item)
                            }
                            OptionSelected.SHARE -> {
                                onItemActionCallback?.invoke(ItemAction.Share(item))
                            }
                            // Download is handled only for videos, since only they have a download
                            // status and an actionHandler.
                            OptionSelected.DOWNLOAD -> {
                                if (item is Video) {
                                    onDownloadBtnClick(item)
                                }
                            }
                            OptionSelected.REMOVE -> {
                            }
                            OptionSelected.GET_THIS -> {
                            }
                        }
                    }
                }
            })
        }

        // Chosen by device type so tablets and phones can read different line limits from
        // resources.
        val descriptionMaxLines = when (Device.type) {
            Device.Type.TABLET -> {
                itemView.resources.getInteger(R.integer.tablet_collection_item_description_max_lines)
            }
            else -> {
                itemView.resources.getInteger(R.integer.phone_collection_item_description_max_lines)
            }
        }

        // Gives the description one line less when the title wraps
        title?.post {
            description?.apply {
                // Posting runs this after layout, when lineCount reflects the wrapped title;
                // before layout it would read 0. With a limit of 3 and a two-line title, the
                // description gets 2 lines.
                if ((title?.lineCount ?: 0) > 1) {
                    setMaxLines(descriptionMaxLines - 1)
                } else {
                    setMaxLines(descriptionMaxLines)
                }
            }
        }

        // Hidden on the last row so no divider trails the list.
        itemDivider?.visibility = if (isLastItem) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The same one-second debounce as the options button, applied to the whole row, so one tap
        // yields one Selected action.
        val mDebounceTimes = TimeUnit.SECONDS.toMillis(1)
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemView.isEnabled = false
                itemView.postDelayed({ itemView.isEnabled = true}, mDebounceTimes)

                onItemActionCallback?.invoke(ItemAction.Selected(itemView, item))

            }
        })
    }

    /**
     * The previous status subscription is disposed first, so only the latest request resolves. The
     * status is read on io and resolved on the main thread through the handler built in bind; if
     * no video was bound, actionHandler is null and the status is ignored. Errors are only logged.
     */
    internal fun onDownloadBtnClick(video: Video) {
        downloadDisposable?.dispose()
        downloadDisposable = video.asyncDownloadStatus
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ downloadStatus ->
                actionHandler?.resolveAction(itemView.context, video.id, downloadStatus)
            }, {
                debugLog("[DOWNLOAD] - Error solving status for video ${video.id}", it)
            })

    }

    /**
     * Both the not-downloaded and the paused state request a Download through the callback,
     * leaving the caller to start or resume it.
     */
    private fun buildDownloadClickListener(video: Video): DownloadActionHandler {
        return DownloadActionHandler.Builder().build(
            notDownloadedAction = {
                onItemActionCallback?.invoke(ItemAction.Download(video))
            },
            pausedAction = {
                onItemActionCallback?.invoke(ItemAction.Download(video))
            }
        )
    }

    /**
     * Membership is read synchronously to pick remove or add and the matching messages; the write
     * then runs on io, and the toast and MyList callback run on the main thread.
     */
    private fun toggleWatchlist(vhxListItem: Item) {
        // Defaults are the remove messages; the add branch overwrites both.
        var errorMessageResId = R.string.general_actions_my_list_remove_error
        var successMessageResId = R.string.general_my_list_removed_message_text

        val myListManager = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        val wasOnMyList = myListManager.isOnMyList(vhxListItem)
        val writeOperationCompletable = if (wasOnMyList) {
            myListManager.removeFromWatchlist(vhxListItem, parentCollectionId, screen)
        } else {
            errorMessageResId = R.string.general_actions_my_list_add_error
            successMessageResId = R.string.general_my_list_added_message_text
            myListManager.addToWatchlist(vhxListItem, parentCollectionId, screen)
        }
        val isOnMyList = writeOperationCompletable
            .toSingle {
                // Turns the completed write into the new state, so an item that was on the list
                // emits false.
                !wasOnMyList
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess =  { isOnMyList ->
                    ToastHelper.showToast(itemView.context, successMessageResId)
                    onItemActionCallback?.invoke(ItemAction.MyList(vhxListItem, isOnMyList))
                },
                onError = {
                    ToastHelper.showToast(itemView.context, errorMessageResId)
                }
            )

        // Tracked so that the next bind disposes a request still in flight.
        compositeDisposable.add(isOnMyList)
    }
}
