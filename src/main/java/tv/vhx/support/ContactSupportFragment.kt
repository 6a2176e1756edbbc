/*
 * Runs a support contact form with name, email, an issue category picked from a dialog, and a
 * details text, and submits it as a Zendesk ticket. onViewCreated prefills the form for logged-in
 * users and wires the clicks. onResume subscribes text-change streams to per-field validators and
 * dims the send button until everything passes, and onStop drops those subscriptions. The issue
 * field holds the visible label as its text and the submitted category value in its tag; the
 * dialog sets both, and instance state saves and restores both. sendRequest builds a CreateRequest
 * with subject, description, custom fields and tags, then finishes the activity on success.
 */
package tv.vhx.support

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_contact_support.*
import tv.vhx.BuildConfig
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.util.Branded
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.theme.ThemeManager
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportFragment : Fragment() {

    /**
     * Holds the text-change subscriptions. Clearing it in onResume before resubscribing keeps
     * repeated resumes from stacking duplicate listeners, and onStop clears it again.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Labels shown in the issue dialog; label i pairs with issueValues[i], so this order must
     * match the resource array. Lazy because getString needs an attached fragment.
     */
    val issues: Array<String> by lazy {
        arrayOf(
            getString(R.string.settings_contact_support_playback_issue_text),
            getString(R.string.settings_contact_support_account_issue_text),
            getString(R.string.settings_contact_support_subscription_management_text),
            getString(R.string.settings_contact_support_content_specific_text),
            getString(R.string.settings_contact_support_payment_issues_text),
            getString(R.string.settings_contact_support_offline_downloads_text),
            getString(R.string.settings_contact_support_subtitles_text),
            getString(R.string.settings_contact_support_data_request_text),
            getString(R.string.settings_contact_support_other_text)
        )
    }

    /**
     * Category codes sent to Zendesk; picking the label at index 2 stores issueValues[2] in the
     * issue field's tag.
     */
    val issueValues: Array<String> by lazy {
        resources.getStringArray(R.array.vimeo_zendesk_issue_category_values)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contact_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For logged-in users the email comes from the account, and disabling the field keeps it
        // from being edited; the secondary color marks it read-only.
        if (VHXApplication.preferences.isLoggedIn) {
            nameField.setText(VHXApplication.preferences.userName)
            emailField.setText(VHXApplication.preferences.userEmail)
            emailField.isEnabled = false
            emailField.setTextColor(ThemeManager.getAttributeColor(emailField.context, R.attr.secondaryTextColor))
        }

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        issueClickArea.setOnClickListener {
            showIssueListDialog()
        }

        sendButton.setOnClickListener {
            // With showError on, && short-circuits at the first invalid field, so only that field
            // shows its error and takes focus.
            if (validateFields()) {
                sendRequest()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        AnalyticsClient.sendScreenEvent(Screen.CONTACT_FORM)

        disposables.clear()

        val nameObservable = RxTextView.afterTextChangeEvents(nameField)
        // skipInitialValue keeps errors from showing on first display; each later edit revalidates
        // only that field.
        nameObservable.skipInitialValue().subscribeBy(onError = {}, onNext = { validateName() }).addTo(disposables)

        val emailObservable = RxTextView.afterTextChangeEvents(emailField)
        emailObservable.skipInitialValue().subscribeBy(onError = {}, onNext = { validateEmail() }).addTo(disposables)

        val issueObservable = RxTextView.afterTextChangeEvents(issueField)
        issueObservable.skipInitialValue().subscribeBy(onError = {}, onNext = { validateIssue() }).addTo(disposables)

        val detailsObservable = RxTextView.afterTextChangeEvents(detailsField)
        // Blank text is filtered out, so clearing the details does not flag the label; the error
        // then appears only on send.
        detailsObservable.skipInitialValue()
            .filter { it.editable()?.isBlank() == false }
            .subscribeBy(onError = {}, onNext = { validateDetails() }).addTo(disposables)

        // The unskipped observables are combined so the button state is set right away
        Observable.combineLatest(
            nameObservable, emailObservable, issueObservable, detailsObservable,
            Function4<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { _, _, _, _ ->
                validateFields(false)
            }
        ).subscribeBy(onError = {}, onNext = {
            sendButton.alpha = if (it) 1f else .6f
        }).addTo(disposables)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The issue tag is restored only when one was saved, so a form with no chosen category
        // keeps a null tag and validateIssue fails.
        if (savedInstanceState != null) {
            nameField.setText(savedInstanceState.getString(KEY_NAME))
            emailField.setText(savedInstanceState.getString(KEY_EMAIL))

            if (savedInstanceState.containsKey(KEY_ISSUE_VALUE)) issueField.tag = savedInstanceState.getString(KEY_ISSUE_VALUE)
            issueField.setText(savedInstanceState.getString(KEY_ISSUE))
            detailsField.setText(savedInstanceState.getString(KEY_DETAILS))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_NAME, nameField.text.toString())
        outState.putString(KEY_EMAIL, emailField.text.toString())
        outState.putString(KEY_ISSUE, issueField.text.toString())
        // The tag is written only if a category was chosen, matching the containsKey check on
        // restore.
        issueField?.tag?.let {
            outState.putString(KEY_ISSUE_VALUE, it.toString())
        }
        outState.putString(KEY_DETAILS, detailsField.text.toString())
    }

    override fun onStop() {
        super.onStop()

        disposables.clear()
    }

    private fun showIssueListDialog() {
        context?.showDialogIfNotFinishing {
            it.setTitle(getString(R.string.settings_contact_support_issue_field_initial_placeholder))
            // The tag is set before the text because setText fires the issue validator, which
            // checks the tag; reversing the order would validate against a stale tag.
            it.setItems(issues) { _, which ->
                issueField.tag = issueValues[which]
                issueField.setText(issues[which])

                // Once a choice exists, the hint switches from the initial prompt to the field
                // placeholder.
                issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder)
                detailsField.requestFocus()
            }
            it.setOnCancelListener {
                // Cancelling without a valid choice shows the issue error without moving focus,
                // because validateIssue passes openKeyboard = false.
                if (!validateIssue()) {
                    issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder)
                }
            }
        }
    }

    private fun sendRequest() {
        val name = nameField.text.toString()
        val email = emailField.text.toString()
        // The identity is set from the entered name and email before the provider is fetched and
        // the request built.
        ZendeskActivity.ZendeskIdentity(name, email).setOnZendesk()

        // If the provider is null, nothing is sent and the loading view stays hidden.
        val provider = Support.INSTANCE.provider()?.requestProvider()

        val request = CreateRequest().apply {
            // "[TEST] " is prefixed when on the QA server; the format string is filled with
            // PLATFORM_NAME, the app version and the entered name.
            subject = "${if (VHXApplication.isUsingQaServer) "[TEST] " else ""}${String.format(
                getString(R.string.settings_contact_support_subject_text),
                PLATFORM_NAME,
                BuildConfig.VERSION_NAME,
                name
            )}"
            description = detailsField.text.toString().trim()

            // Falls back to Branded.name when the site_title resource is empty.
            val siteTitle = getString(R.string.site_title).takeIf { it.isNotEmpty() } ?: Branded.name
            val issueCategory = issueField?.tag?.toString()
            // capitalize uppercases only the first character, so "samsung" and model "SM-G991B"
            // give "Samsung SM-G991B".
            val deviceManufacturer = Build.MANUFACTURER.capitalize()
            // Each numeric ID is a Zendesk custom field, named in its inline comment. The category
            // is null if the tag is missing.
            customFields = listOf(
                CustomField(360016862014L /* app_support_category */, issueCategory),
                CustomField(360016861634L /* site_title */, siteTitle),
                CustomField(360018110293L /* site_id */, Branded.siteId),
                CustomField(360017104353L /* platform */, PLATFORM_VALUE),
                CustomField(360019303873L /* login */, VHXApplication.preferences.isLoggedIn),
                CustomField(360021407693L /* app_version */, BuildConfig.VERSION_NAME),
                CustomField(360021407994L /* device_manufacturer_model */, "$deviceManufacturer ${Build.MODEL}"),
                CustomField(360021408014L /* device_os_version */, "Android ${Build.VERSION.RELEASE}")
            )

            // With siteId 1234 this tags the ticket "site_1234".
            tags = listOf(
                "site_${Branded.siteId}"
            )
        }

        if (provider != null) {
            provider.createRequest(request, object : ZendeskCallback<Request>() {
                override fun onSuccess(request: Request?) {
                    // Finishes the hosting activity only if it is still alive, then confirms with
                    // a toast.
                    activity?.takeIf { !it.isFinishing }?.run {
                        finish()
                        VHXApplication.showToast(R.string.settings_contact_support_request_sent_text)
                    }
                }

                override fun onError(errorResponse: ErrorResponse?) {
                    // The view is looked up with safe calls because the callback can arrive after
                    // the view is gone.
                    view?.findViewById<View>(R.id.loadingView)?.visibility = View.GONE

                    // The connectivity state picks a generic error or a check-your-connection
                    // message.
                    if (ConnectivityHelper.hasNetworkAccess) {
                        VHXApplication.showToast(R.string.item_details_generic_title_error)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                }
            })

            // The spinner is shown after the call is queued and hidden again only in onError;
            // success closes the screen.
            loadingView.visibility = View.VISIBLE
        }
    }

    private fun validateName(showError: Boolean = true): Boolean {
        return validateField(
                nameLayout,
                { !nameField.text.isNullOrBlank() },
                showError,
                R.string.settings_contact_support_name_field_error
        )
    }

    private fun validateEmail(showError: Boolean = true): Boolean {
        // Still validated for logged-in users, whose disabled field holds the account email.
        return validateField(
                emailLayout,
                { Patterns.EMAIL_ADDRESS.matcher(it).matches() },
                showError,
                R.string.general_invalid_email_error
        )
    }

    private fun validateIssue(showError: Boolean = true): Boolean {
        return validateField(
                issueLayout,
                {
                    // Valid only when the text is a known label and the tag a known value, so text
                    // without a dialog pick fails.
                    issues.contains(it) && issueValues.contains(issueField?.tag)
                },
                showError,
                R.string.settings_contact_support_issue_field_initial_placeholder,
                false
        )
    }

    /**
     * Runs check on the layout's edit text and returns the result whether or not errors are shown,
     * which lets combineLatest use it silently with showError = false.
     */
    private fun validateField(
            layout: TextInputLayout,
            check: (String) -> Boolean,
            showError: Boolean,
            errorRes: Int,
            openKeyboard: Boolean = true
    ): Boolean {
        return layout.run {
            val isValid = check.invoke(editText?.text.toString())
            if (showError) {
                // Focus and the soft keyboard move only to an invalid field that isn't already
                // focused, and only when openKeyboard is set.
                if (!isValid && editText?.hasFocus() == false && openKeyboard) {
                    editText?.let {
                        it.requestFocus()

                        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

                    }
                }

                // A valid field clears any earlier error.
                error = if (isValid) null else getString(errorRes)
            }
            isValid
        }
    }

    private fun validateDetails(showError: Boolean = true): Boolean {
        // Counts raw characters, spaces included: 29 fails and 30 passes.
        val isValid = detailsField.text.length >= DETAILS_MIN_LENGTH
        if (showError) {
            if (!isValid) {
                // The context check skips the label and focus changes once the fragment is
                // detached.
                context?.let {
                    detailsLabel.setTextColor(ContextCompat.getColor(detailsLabel.context, R.color.error_color))
                    detailsLabel.text = getString(R.string.settings_contact_support_details_field_error)

                    detailsField.takeIf { field -> !field.hasFocus() }?.run {
                        requestFocus()
                        val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    }
                }
            } else {
                // A valid entry restores the normal label text and color.
                val color = ThemeManager.getAttributeColor(detailsLabel.context, R.attr.secondaryTextColor)
                detailsLabel.setTextColor(color)
                detailsLabel.text = getString(R.string.settings_contact_support_details_field_text)
            }
        }
        return isValid
    }

    private fun validateFields(showError: Boolean = true): Boolean =
        validateName(showError) && validateEmail(showError) && validateIssue(showError) && validateDetails(showError)

    companion object {
        // Goes into the subject line, while PLATFORM_VALUE fills the platform custom field.
        private const val PLATFORM_NAME: String = "Android"
        private const val PLATFORM_VALUE: String = "customer_android_app"

        private const val DETAILS_MIN_LENGTH: Int = 30

        // Bundle keys that tie onSaveInstanceState to onViewStateRestored; changing one breaks
        // restoring that field.
        private const val KEY_NAME: String = "key_name"
        private const val KEY_EMAIL: String = "key_email"
        private const val KEY_ISSUE: String = "key_issue"
        private const val KEY_ISSUE_VALUE: String = "key_issue_value"
        private const val KEY_DETAILS: String = "key_details"
    }
}
