/*
 * Extension helpers for downloads and playback: an async lookup of an item's offline download
 * status, a gray tint for progress bars on white, detection of subtitle-related exceptions, a DRM
 * error dialog, and a one-shot LiveData observer. The functions share no state and can be called
 * in any order.
 */
package tv.vhx.util.download

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.media.MediaCodec
import android.os.Build
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.upstream.HttpDataSource
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Video
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.util.Branded

/**
 * Layer index of the progress drawable inside a LayerDrawable-backed progress bar.
 */
const val PROGRESS_INDEX = 1

val Item.asyncDownloadStatus: Single<DownloadStatus>
	get() =
		if (this is Video) {
			VimeoOTTApiClient.offlineContentApi.get(id)
				.subscribeOn(Schedulers.io())
				.map { offlineVideo -> offlineVideo.status }
				.onErrorReturn { DownloadStatus.NONE }
		} else {
			// Items that are not Video resolve to NONE at once, with no API call.
			Single.just(DownloadStatus.NONE)
		}

/**
 * On a white background the progress layer is tinted gray so that it stays visible.
 */
fun ProgressBar.enforceProgressIsVisible(parentBackgroundColor: Int = Branded.continueWatchingColor) {
	val drawable = (progressDrawable as? LayerDrawable)?.getDrawable(PROGRESS_INDEX)
	// Other background colors, or a progress drawable that is not a LayerDrawable, leave the bar
	// unchanged.
	if (drawable != null && parentBackgroundColor == Color.WHITE) {
		drawable.colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
	}
}

fun Exception.isSubtitlesRelated(): Boolean {
	// Plain substring match, so a URI such as ".../captions.vtt?x=1" counts as subtitle-related.
	val isSubtitle: (String?) -> Boolean = { (it?.contains("vtt") == true) || (it?.contains("srt") == true) }
	// Checks the message, then the cause's message, then the request URI when the cause is an HTTP
	// response-code error.
	if (isSubtitle(message) ||
		isSubtitle(cause?.message) ||
		isSubtitle((cause as? HttpDataSource.InvalidResponseCodeException)?.dataSpec?.uri?.toString())
	) {
		return true
	}
	return false
}

fun MediaCodec.CryptoException.showErrorDialog(context: Context, onDismiss: () -> Unit) {
	context.showDialogIfNotFinishing { builder ->
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			&& errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {

			builder.setTitle(R.string.video_player_drm_error_insufficient_protection_title_text)
			builder.setMessage(R.string.video_player_drm_error_insufficient_protection_description_text)
		} else {
			builder.setTitle(R.string.video_player_drm_unknown_error_title_text)
			builder.setMessage(
				context.getString(
					R.string.video_player_drm_unknown_error_description_text, Math.max(
						0,
						errorCode
					)
				)
			)
		}
		builder.setPositiveButton(R.string.general_ok_button, null)
		builder.setOnDismissListener { onDismiss() }
	}
}

inline fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, crossinline block: (T) -> Unit) {
	observe(
		lifecycleOwner,
		object : Observer<T> {
			override fun onChanged(t: T) {
				// Null values are skipped and keep the observer attached; the first non-null value
				// runs block once and then removes the observer.
				if (t != null) {
					block(t)
					removeObserver(this)
				}
			}
		})
}
