/*
 * Switches a video detail screen between collapsed, expanded, dismissed and full-screen layouts by
 * applying ConstraintSets to the outer container and to the player container. The Root and Player
 * sets are built lazily from clones of the layouts as they stand at first use, so that first
 * layout acts as the baseline that every later state edits. applyConstraints applies the sets at
 * once and records the target; the public state changes only when the passed Transition ends or is
 * cancelled.
 */
package tv.vhx.video

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Transition
import java.lang.ref.WeakReference
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * modalWidth is the pixel width from which the expanded player height is derived.
 */
class VideoDetailConstraints(container: ConstraintLayout, val modalWidth: Int) {

    enum class State {
        UNDEFINED,
        COLLAPSED,
        EXPANDED,
        DISMISSED,
        FULL_SCREEN
    }

    /**
     * Held weakly so this object does not keep the views alive; get() may return null once they
     * are gone.
     */
    private val container = WeakReference(container)

    private val videoPlayerContainer = WeakReference(container.findViewById<ConstraintLayout>(R.id.video_player_container))

    /**
     * Stays null until the first transition passed to applyConstraints ends or is cancelled.
     */
    private var state: State? = null

    fun getState(): State? {
        return state
    }

    /**
     * Read only when a transition ends, so it holds whichever state was requested last, not
     * necessarily the one that transition animated.
     */
    private var pendingState: State? = null

    // Commits the pending state when a transition ends; a cancelled transition leaves the state undefined.
    private val currentSetUpdateListener = SimpleTransitionListener (
            onEnd = { state = pendingState },
            onCancel = { state = State.UNDEFINED }
    )

    private fun resolveRootConstraints(state: State): ConstraintSet? {
        return when (state) {
            State.UNDEFINED -> null
            State.COLLAPSED -> root.collapsed
            State.EXPANDED -> root.expanded
            State.DISMISSED -> root.dismissed
            State.FULL_SCREEN -> root.fullScreen
        }
    }

    /**
     * FULL_SCREEN and UNDEFINED have no player set, so the player container keeps whatever
     * constraints it already has.
     */
    private fun resolvePLayerConstraints(state: State): ConstraintSet? {
        return when (state) {
            State.COLLAPSED -> player.collapsed
            State.EXPANDED -> player.expanded
            State.DISMISSED -> player.dismissed
            else -> null
        }
    }

    /**
     * Resolving UNDEFINED does not touch root, so the baseline clone is taken at the first call
     * with any other state, before that state's set is applied.
     */
    private val root: Root by lazy { Root() }
    private val player: Player by lazy { Player() }

    /**
     * Without a transition the sets still apply and pendingState is recorded, but state does not
     * change.
     */
    fun applyConstraints(state: State, transition: Transition? = null) {

        resolveRootConstraints(state)?.applyTo(container.get())
        resolvePLayerConstraints(state)?.applyTo(videoPlayerContainer.get())

        // The player's dismissed set is applied now and again at transition end; this listener is
        // added before the one that commits the state.
        if (state == State.DISMISSED) transition?.addListener(SimpleTransitionListener(onEnd = { player.dismissed.applyTo(videoPlayerContainer.get()) }))
        pendingState= state
        // The same listener instance is added on every call, so each transition that ends commits
        // the latest pendingState.
        transition?.addListener(currentSetUpdateListener)
    }


    inner class Player {

        /**
         * Cloned when Player is first created, capturing the player container's constraints at
         * that moment.
         */
        private val playerDefaultConstraintSet: ConstraintSet = ConstraintSet().apply { clone(videoPlayerContainer.get()) }



        val collapsed:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone (playerDefaultConstraintSet)
                setVisibility(R.id.video_thumbnail_collapsed, View.VISIBLE)


                // Converts the collapsed width into a fraction of screen width, e.g. a 160 px
                // width on a 1080 px screen gives about 0.148.
                setGuidelinePercent(R.id.guideline_collapsed_content, VHXApplication.res.getDimensionPixelSize(R.dimen.video_detail_collapsed_width_size).toFloat()/VHXApplication.res.displayMetrics.widthPixels)
            }
        }

        val dismissed:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone (playerDefaultConstraintSet)
                // A percent of 1 moves the guideline to the far end of the player container.
                setGuidelinePercent(R.id.guideline_collapsed_content, 1f)
            }
        }
        val expanded:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone(playerDefaultConstraintSet)
            }
        }
    }

    inner class Root {


        /**
         * Cloned once when Root is first created; every root set below starts from this snapshot.
         */
        private val containerDefaultConstraintSet: ConstraintSet = ConstraintSet().apply { clone(container.get()) }

        val collapsed:ConstraintSet by lazy { 
            ConstraintSet().apply { 
                clone (containerDefaultConstraintSet)
                // Freeing the top edge lets the bottom anchor and fixed height place the player in
                // the lower part of the container.
                clear(R.id.video_player_container, ConstraintSet.TOP)
                connect(R.id.video_player_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constrainHeight(R.id.video_player_container, VHXApplication.res.getDimensionPixelSize(R.dimen.video_detail_collapsed_height_size))

                val margin_8dp = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_8dp)
                setMargin(R.id.video_player_container, ConstraintSet.START, margin_8dp)
                setMargin(R.id.video_player_container, ConstraintSet.TOP, margin_8dp)
                setMargin(R.id.video_player_container, ConstraintSet.END, margin_8dp)
                setMargin(R.id.video_player_container, ConstraintSet.BOTTOM, margin_8dp)

                clear(R.id.video_info_container, ConstraintSet.BOTTOM)
                setVisibility(R.id.video_info_container, View.INVISIBLE)
                setVisibility(R.id.outer_seek_bar, View.INVISIBLE)
                setVisibility(R.id.video_detail_loading, View.INVISIBLE)
            } 
        }

        val dismissed:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone (containerDefaultConstraintSet)
                // Anchoring the player's top to the parent's bottom places it below the visible
                // area.
                connect(R.id.video_player_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                setVisibility(R.id.video_player_container, View.INVISIBLE)
                clear(R.id.video_info_container, ConstraintSet.BOTTOM)
                setVisibility(R.id.video_info_container, View.INVISIBLE)
                setVisibility(R.id.outer_seek_bar, View.INVISIBLE)
                setVisibility(R.id.video_detail_loading, View.INVISIBLE)
            }
        }
        val expanded:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone(containerDefaultConstraintSet)
                clear(R.id.video_player_container, ConstraintSet.BOTTOM)
                connect(R.id.video_player_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // Keeps a 16:9 ratio, e.g. a modalWidth of 1280 gives a height of 720.
                constrainHeight(R.id.video_player_container, (modalWidth * 9f/16f).toInt())

                setMargin(R.id.video_player_container, ConstraintSet.START, 0)
                setMargin(R.id.video_player_container, ConstraintSet.TOP, 0)
                setMargin(R.id.video_player_container, ConstraintSet.END, 0)
                setMargin(R.id.video_player_container, ConstraintSet.BOTTOM, 0)

                connect(R.id.video_info_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                setVisibility(R.id.video_info_container, View.VISIBLE)
                setVisibility(R.id.outer_seek_bar, View.VISIBLE)
                setVisibility(R.id.video_detail_loading, View.VISIBLE)
            }
        }

        val fullScreen:ConstraintSet by lazy {
            ConstraintSet().apply {
                clone (containerDefaultConstraintSet)
                // A height of 0 together with all four edges tied to the parent makes the player
                // fill the container.
                constrainHeight(R.id.video_player_container, 0)
                connect(R.id.video_player_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(R.id.video_player_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(R.id.video_player_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                connect(R.id.video_player_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                setMargin(R.id.video_player_container, ConstraintSet.START, 0)
                setMargin(R.id.video_player_container, ConstraintSet.TOP, 0)
                setMargin(R.id.video_player_container, ConstraintSet.END, 0)
                setMargin(R.id.video_player_container, ConstraintSet.BOTTOM, 0)

                setVisibility(R.id.video_detail_loading, View.INVISIBLE)
            }
        }
    }

}
