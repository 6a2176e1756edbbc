/*
 * Shows a full-screen TV dialog that lists a video's cast and crew, its parent collection and its
 * genre and tag chips, and reports which item the user picks. The caller fills the data with
 * setMetadata before the view is built, and onViewCreated then reads the stored lists once to
 * decide which sections to make visible. Every selectable control records itself as the last
 * focused view before calling onItemSelected, so restoreFocus can later return focus to it.
 */
package tv.vhx.tv.details

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata
import tv.vhx.tv.FlowLayout
import tv.vhx.video.metadata.MetadataAdapter

class TvMetadataDialog : DialogFragment() {

    /**
     * These lists are only read in onViewCreated, so changes made by setMetadata after the view
     * exists do not reach the screen.
     */
    private val cast: MutableList<Metadata.CastMember> by lazy { arrayListOf<Metadata.CastMember>() }
    private val crew: MutableList<Metadata.CrewMember> by lazy { arrayListOf<Metadata.CrewMember>() }
    private val genres: MutableList<Metadata.Genre> by lazy { arrayListOf<Metadata.Genre>() }
    private val tags: MutableList<Metadata.Tag> by lazy { arrayListOf<Metadata.Tag>() }

    private var canonicalCollection: Metadata.CanonicalCollection? = null

    private var recyclerView: RecyclerView? = null
    private var chipGroup: FlowLayout? = null

    /**
     * Receives the picked cast member, crew member, collection, genre or tag.
     */
    var onItemSelected: (Metadata) -> Unit = { /* Default empty implementation */ }

    /**
     * Set just before onItemSelected runs, so restoreFocus can move focus back to the control that
     * was picked.
     */
    private var lastFocusedView: View? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            setWindowAnimations(R.style.TvDialogFadeAnimation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tv_metadata_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is only made visible when there is at least one cast or crew entry.
        if (cast.size + crew.size > 0) {
            view.findViewById<RecyclerView>(R.id.metadataList)?.let { recyclerView ->
                this.recyclerView = recyclerView
                recyclerView.visibility = View.VISIBLE
                val adapter = MetadataAdapter(cast, crew) { metadata, position ->
                    lastFocusedView = recyclerView.layoutManager?.findViewByPosition(position)
                    onItemSelected(metadata)
                }
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                // A top gap is added only to the row whose position equals firstCrewEntryIndex,
                // which separates the crew from the cast above it.
                recyclerView.addItemDecoration(MetadataGapItemDecoration(R.dimen.margin_24dp) { position ->
                    position == adapter.firstCrewEntryIndex()
                })
            }
        }

        // This section appears only when the collection has a parent. The button shows the
        // parent's name, but a click passes the canonical collection itself.
        canonicalCollection?.let { canonicalCollection ->
            canonicalCollection.parent?.let { parentCollection ->
                view.findViewById<TextView>(R.id.metadataCollectionTitle)?.visibility = View.VISIBLE
                view.findViewById<Button>(R.id.metadataCollectionButton)?.let { button ->
                    button.visibility = View.VISIBLE
                    button.text = parentCollection.name
                    button.setOnClickListener {
                        lastFocusedView = button
                        onItemSelected(canonicalCollection)
                    }
                }
            }
        }

        if (genres.size + tags.size > 0) {
            view.findViewById<TextView>(R.id.metadataTagsTitle)?.visibility = View.VISIBLE
            view.findViewById<FlowLayout>(R.id.metadataTagsChipGroup)?.let { chipGroup ->
                this.chipGroup = chipGroup
                chipGroup.visibility = View.VISIBLE

                val inflater = LayoutInflater.from(chipGroup.context)
                (genres + tags).forEach { metadata ->
                    (inflater.inflate(R.layout.tv_metadata_chip, chipGroup, false) as? Button)?.let { chip ->
                        chip.tag = metadata
                        // Uses the name of whichever type the item is and upper-cases its first
                        // letter.
                        chip.text = (metadata as? Metadata.Genre)?.name?.capitalize() ?: (metadata as? Metadata.Tag)?.name?.capitalize()
                        chip.setOnClickListener {
                            lastFocusedView = it
                            (chip.tag as? Metadata)?.let { metadata ->
                                onItemSelected(metadata)
                            }
                        }
                        chipGroup.addView(chip)
                    }
                }
            }
        }
    }

    fun restoreFocus() {
        lastFocusedView?.requestFocus()
    }

    /**
     * Replaces all stored data, and a null collection counts as empty. It must be called before
     * the view is created to have any effect.
     */
    fun setMetadata(canonicalCollection: Metadata.CanonicalCollection?, cast: Collection<Metadata.CastMember>?, crew: Collection<Metadata.CrewMember>?, genres: Collection<Metadata.Genre>?, tags: Collection<Metadata.Tag>?) {
        this.canonicalCollection = canonicalCollection
        this.cast.clear()
        cast?.let { this.cast.addAll(it) }
        this.crew.clear()
        crew?.let { this.crew.addAll(it) }
        this.genres.clear()
        genres?.let { this.genres.addAll(it) }
        this.tags.clear()
        tags?.let { this.tags.addAll(it) }
    }

    fun show(fragmentManager: FragmentManager) {
        // The class name is used as the fragment tag.
        show(fragmentManager, TvMetadataDialog::class.java.name)
    }

    /**
     * spacing is a dimension resource id, not a pixel value, and is resolved for each row. The
     * default predicate gives every row the gap.
     */
    class MetadataGapItemDecoration(val spacing: Int, val predicate: (position: Int) -> Boolean = { true }) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // This can be RecyclerView.NO_POSITION (-1) for a view that is being removed, and that
            // value is passed to the predicate unchanged.
            val position = parent.getChildAdapterPosition(view)
            if (predicate(position)) {
                outRect.top = view.resources.getDimensionPixelSize(spacing)
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }
}
