/*
 * A RelativeLayout showing a title, an optional description and an action button, whose texts are
 * exposed as the title, description and actionLabel properties. Each constructor inflates
 * info_action_box_layout, looks up the three children and installs a click listener that disables
 * the button for one second before calling onActionButtonPressed. Constructors given an
 * AttributeSet then run applyAttributes, which fills the texts and colors from XML. The
 * context-only constructor skips that step, so only the layout's own texts and colors apply.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class InfoActionBox : RelativeLayout {

    /**
     * Assigned in every constructor right after inflation, so the layout must contain these three
     * ids for the non-null properties to hold views.
     */
    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButton: TextView

    var title: String?
        get() = titleTextView.text?.toString()
        set(value) { titleTextView.text = value }

    var description: String?
        get() = descriptionTextView.text?.toString()
        set(value) {
            descriptionTextView.text = value
            // Null, empty or whitespace-only text collapses the description with GONE so it takes
            // no space; the title setter has no such rule.
            if (value.isNullOrBlank()) {
                descriptionTextView.visibility = View.GONE
            } else {
                descriptionTextView.visibility = View.VISIBLE
            }
        }

    var actionLabel: String?
        get() = actionButton.text?.toString()
        set(value) { actionButton.text = value }

    /**
     * Called on each accepted tap after the button is disabled; when null, a tap only triggers the
     * one-second disable.
     */
    var onActionButtonPressed: (() -> Unit)? = null

    //region Constructor

    constructor(context: Context) : super(context) {
        // Inflating with this box as root adds the layout's views as its children, which is why
        // the findViewById calls below find them.
        View.inflate(context, R.layout.info_action_box_layout, this)

        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val clickDisableDelay = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Disabling before the callback means a second tap within the window is not
                // delivered; the posted Runnable re-enables the button 1000 ms later.
                actionButton.isEnabled = false
                actionButton.postDelayed(object : Runnable {
                    override fun run() {
                        actionButton.isEnabled = true
                    }

                }, clickDisableDelay)
                onActionButtonPressed?.invoke()
            }
        })

    }

    /**
     * Same setup as the context-only constructor, plus applyAttributes so the texts and colors
     * declared in XML are applied.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.info_action_box_layout, this)

        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val clickDisableDelay = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionButton.isEnabled = false
                actionButton.postDelayed(object : Runnable {
                    override fun run() {
                        actionButton.isEnabled = true
                    }

                }, clickDisableDelay)
                onActionButtonPressed?.invoke()
            }
        })

        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.info_action_box_layout, this)

        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val clickDisableDelay = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionButton.isEnabled = false
                actionButton.postDelayed(object : Runnable {
                    override fun run() {
                        actionButton.isEnabled = true
                    }

                }, clickDisableDelay)
                onActionButtonPressed?.invoke()
            }
        })

        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        View.inflate(context, R.layout.info_action_box_layout, this)

        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val clickDisableDelay = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionButton.isEnabled = false
                actionButton.postDelayed(object : Runnable {
                    override fun run() {
                        actionButton.isEnabled = true
                    }

                }, clickDisableDelay)
                onActionButtonPressed?.invoke()
            }
        })

        applyAttributes(attrs)
    }

    //endregion

    //region Setup

    private fun applyAttributes(attrs: AttributeSet) {
        // Both default style arguments are 0, so defStyleAttr and defStyleRes passed to the
        // constructors do not affect the values read here.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.InfoActionBox, 0, 0)

        title = typeArray.getString(R.styleable.InfoActionBox_infoTitle)

        // Without infoTitleColor the title is white; this color also sets the default description
        // color, the button text color and the arrow tint.
        val titleColor = typeArray.getColor(R.styleable.InfoActionBox_infoTitleColor, ContextCompat.getColor(context, android.R.color.white))
        titleTextView.setTextColor(titleColor)

        // Goes through the description setter, so a missing or blank infoDescription hides the
        // description view.
        description = typeArray.getString(R.styleable.InfoActionBox_infoDescription)

        // For example, infoTitleColor set with no infoDescriptionColor gives the description the
        // title's color.
        val descriptionColor = typeArray.getColor(R.styleable.InfoActionBox_infoDescriptionColor, titleColor)
        descriptionTextView.setTextColor(descriptionColor)

        actionLabel = typeArray.getString(R.styleable.InfoActionBox_infoActionLabel)
        actionButton.setTextColor(titleColor)

        val actionDrawable = ThemeManager.getTintedDrawable(context, R.drawable.ic_right_arrow, titleColor)
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, actionDrawable, null)

        // No attribute may be read from the TypedArray after this call.
        typeArray.recycle()
    }

    //endregion

}
