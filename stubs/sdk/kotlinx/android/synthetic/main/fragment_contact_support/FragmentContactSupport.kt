// Stands in for the view accessors that the kotlin-android-extensions compiler plugin makes from
// res/layout/fragment_contact_support.xml: that plugin doesn't run with this build's Kotlin (README).
package kotlinx.android.synthetic.main.fragment_contact_support

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import tv.vhx.R

/**
 * Each property looks its view up by id on every read, with no caching, and requireView throws
 * before the fragment has a view.
 */
private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

val Fragment.toolbar: Toolbar get() = find(R.id.toolbar)
val Fragment.nameLayout: TextInputLayout get() = find(R.id.nameLayout)
val Fragment.emailLayout: TextInputLayout get() = find(R.id.emailLayout)
val Fragment.issueLayout: TextInputLayout get() = find(R.id.issueLayout)
val Fragment.nameField: EditText get() = find(R.id.nameField)
val Fragment.emailField: EditText get() = find(R.id.emailField)
val Fragment.issueField: EditText get() = find(R.id.issueField)
val Fragment.detailsField: EditText get() = find(R.id.detailsField)
val Fragment.issueClickArea: View get() = find(R.id.issueClickArea)
val Fragment.detailsLabel: TextView get() = find(R.id.detailsLabel)
val Fragment.sendButton: TextView get() = find(R.id.sendButton)
val Fragment.loadingView: View get() = find(R.id.loadingView)
