/*
 * Shows a Leanback guided step that lists the subtitle tracks passed in the fragment arguments,
 * with a first "none" entry whose action id is -1. Each track's action id is its index in the
 * list. A click passes that id to subtitleSelectedListener and then closes the guided steps.
 * onDismissListener fires when the fragment is destroyed.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import tv.vhx.R
import tv.vhx.VHXApplication

class TvSubtitlePickerFragment: GuidedStepSupportFragment() {

    var subtitleSelectedListener: ((selectedIndex: Int) -> Unit)? = null

    var onDismissListener: (() -> Unit)? = null

    private val subtitles: List<String> by lazy {
        arguments?.getStringArrayList("text_track_array") ?: listOf<String>()
    }

    private val currentIndex: Int by lazy {
        // A missing arguments Bundle gives 0, and so does a Bundle without the key.
        arguments?.getInt("current_text_track_index") ?: 0
    }

    private val noneLabel = VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text)

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(getString(R.string.video_player_dialog_select_subtitle_title_text), "", "", null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        add(actions, noneLabel, -1)
        for (i in subtitles.indices) {
            add(actions, subtitles[i], i)
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // A null action falls back to the index from the arguments; for example, it reports 2 if
        // current_text_track_index was 2.
        subtitleSelectedListener?.invoke(action?.id?.toInt() ?: currentIndex)
        finishGuidedStepSupportFragments()
    }

    private fun add(actions: MutableList<GuidedAction>, title: String, id: Int) {
        actions.add(
                GuidedAction.Builder(activity)
                .title(title)
                .id(id.toLong())
                .build()
        )
    }

    override fun onProvideTheme(): Int {
        return R.style.AppTheme_LeanbackWizard
    }

    override fun onDestroy() {
        // Fires on every destroy, whether or not a track was picked.
        onDismissListener?.invoke()
        super.onDestroy()
    }
}
