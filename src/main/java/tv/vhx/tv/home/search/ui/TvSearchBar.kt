/*
 * A TV search bar that pairs a text field with an optional speech orb and reports query changes
 * and submissions to a SearchBar.SearchBarListener. Typed text goes through an Rx chain that
 * records every edit at once through setSearchQueryInternal and submits after a two-second pause.
 * Voice input uses the SpeechRecognizer handed in through setSpeechRecognizer, writing partial and
 * final text into the same field. The recognizing and listening flags are shared by
 * startRecognition, stopRecognition and setSpeechRecognizer, and the Rx chain holds back
 * submissions while recognizing is true. Feedback sounds come from a SoundPool that exists only
 * between onAttachedToWindow and onDetachedFromWindow.
 */
package tv.vhx.tv.home.search.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.SpeechOrbView

import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.extension.debugLog
import tv.vhx.extension.normalize
import tv.vhx.util.Device

class TvSearchBar : ConstraintLayout {

    /**
     * Computed once, on first read. It is false on Fire TV; elsewhere it is true only if some
     * activity answers ACTION_RECOGNIZE_SPEECH with MATCH_DEFAULT_ONLY.
     */
    val allowVoiceSearch: Boolean by lazy {
        if (Device.isFireTv()) {
            false
        } else {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            val activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            activities.isNotEmpty()
        }
    }

    /**
     * Built in onAttachedToWindow and released in onDetachedFromWindow, so sounds only play while
     * the bar is attached.
     */
    private var soundPool: SoundPool? = null
    private var searchBarListener: SearchBar.SearchBarListener? = null
    private var permissionListener: SearchBar.SearchBarPermissionListener? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Last query seen from the field or from the recognizer. It starts empty, so submitQuery does
     * nothing until some text arrives.
     */
    private var searchQuery: String = ""
    /**
     * True from startListening until cancel, so stopRecognition and setSpeechRecognizer cancel
     * only a recognizer that was really started.
     */
    private var listening = false
    /**
     * True for a whole voice session, from startRecognition until stopRecognition; the Rx chain
     * skips submissions while it is set.
     */
    private var recognizing = false
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Maps a raw sound resource id to the sample id SoundPool returned for it.
     */
    private var soundMap = SparseIntArray()

    lateinit var searchField: SearchEditText
    /**
     * Set to null in onFinishInflate when voice search is not allowed, so later null checks mean
     * "no voice".
     */
    var speechOrb: SpeechOrbView? = null
    /**
     * Receives the focus state of the bar as a whole, orb and field together.
     */
    var onFocusChanged: ((Boolean) -> Unit)? = null

    /**
     * All three constructors share the same body, so a setup change has to be made in each of
     * them.
     */
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.tv_search_bar, this)
        setClipChildren(false)
        setClipToPadding(false)
        speechOrb = findViewById(R.id.speechOrb)
        searchField = findViewById(R.id.searchField)
        searchQuery = ""
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.tv_search_bar, this)
        setClipChildren(false)
        setClipToPadding(false)
        speechOrb = findViewById(R.id.speechOrb)
        searchField = findViewById(R.id.searchField)
        searchQuery = ""
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(getContext(), R.layout.tv_search_bar, this)
        setClipChildren(false)
        setClipToPadding(false)
        speechOrb = findViewById(R.id.speechOrb)
        searchField = findViewById(R.id.searchField)
        searchQuery = ""
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (allowVoiceSearch) {
            speechOrb?.let { speechOrb ->

                speechOrb.setOnOrbClickedListener {
                    toggleRecognition()
                }

                // A single colour while unfocused and a brighter set of three while focused,
                // swapped in by the focus listener below.
                val orbColors = SearchOrbView.Colors(ContextCompat.getColor(speechOrb.context, R.color.white_40))
                val orbColorsHasFocus = SearchOrbView.Colors(ContextCompat.getColor(speechOrb.context, R.color.white_80),
                        ContextCompat.getColor(speechOrb.context, R.color.white_60),
                        ContextCompat.getColor(speechOrb.context, R.color.grey))

                speechOrb.setOrbColors(orbColors)
                speechOrb.setNotListeningOrbColors(orbColors)
                speechOrb.onFocusChangeListener = object : OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (DEBUG) { Log.v(TAG, "SpeechOrb.onFocusChange " + hasFocus) }
                        if (hasFocus || !searchField.hasFocus()) {
                            // focus moving from the orb to the search field is not reported
                            onFocusChanged?.invoke(hasFocus)
                        }
                        // Losing orb focus also ends any voice session that is running.
                        if (!hasFocus) {
                            stopRecognition()
                            speechOrb.setOrbColors(orbColors)
                            speechOrb.setNotListeningOrbColors(orbColors)
                        } else {
                            speechOrb.setOrbColors(orbColorsHasFocus)
                            speechOrb.setNotListeningOrbColors(orbColorsHasFocus)
                        }
                    }
                }
            }
        } else {
            speechOrb?.visibility = View.GONE
            speechOrb = null
        }

        searchField.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Field focus is always reported when gained. When lost, it is reported only if
                // there is no orb or the orb does not hold focus.
                if (hasFocus || speechOrb == null || speechOrb?.hasFocus() == false) {
                    onFocusChanged?.invoke(hasFocus)
                }
                if (hasFocus) {
                    // Places the caret after any existing text so typing appends to it.
                    searchField.setSelection(searchField.text.length)
                }
            }
        }

        // Submits the current query and hides the soft keyboard. Returning false leaves the action
        // unconsumed, so default editor handling still runs.
        searchField.setOnEditorActionListener { _, _, _ ->
            submitQuery()
            hideNativeKeyboard()
            false
        }

        searchField.setOnKeyboardDismissListener(object : SearchEditText.OnKeyboardDismissListener {
            override fun onKeyboardDismiss() {
                searchBarListener?.onKeyboardDismiss(searchQuery)
            }
        })

        // doOnNext runs before the debounce, so every edit reaches onSearchQueryChange at once.
        // Only a 2000 ms pause lets an event through, and it comes back to the main thread before
        // recognizing is read. Submissions are skipped during voice sessions because onResults
        // submits on its own. Example: typing "c", "ca", "cat" quickly gives three change reports
        // and a single submit of "cat".
        RxTextView.afterTextChangeEvents(searchField)
                .doOnNext { searchBarEvent -> setSearchQueryInternal(searchBarEvent.editable().toString()) }
                .debounce(SEARCH_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .filter { recognizing == false }
                .subscribeBy(
                        onError = { debugLog("Error in search", it) },
                        onNext = { submitQuery() }
                )
    }

    /** The search SoundPool is loaded here and released in #onDetachedFromWindow. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (DEBUG) { Log.v(TAG, "Loading soundPool") }
        // Legacy STREAM_SYSTEM routing; at most two sounds play at once.
        val audioAttrs = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                .build()
        soundPool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttrs).build()
        context?.let {
            loadSounds(it)
        }
    }

    override fun onDetachedFromWindow() {
        // Ends any voice session before the sound pool is released, so no callback tries to play a
        // sound afterwards.
        stopRecognition()
        if (DEBUG) { Log.v(TAG, "Releasing SoundPool") }
        soundPool?.release()
        super.onDetachedFromWindow()
    }

    private fun toggleRecognition() {
        if (recognizing) {
            stopRecognition()
        } else {
            startRecognition()
        }
    }

    private fun startRecognition() {
        if (DEBUG) { Log.v(TAG, String.format("startRecognition (listening: %s, recognizing: %s)", listening, recognizing)) }
        // Guards against starting a second session on top of a running one.
        if (recognizing) {
            return
        }

        // move focus to the speech orb if it doesn't have it yet
        if (speechOrb?.hasFocus() == false) {
            // Focus moves to the orb even when no recognizer is set, so a tap with no recognizer
            // only focuses the orb.
            speechOrb?.requestFocus()
        }

        if (speechRecognizer == null) {
            return
        }

        val permission = context?.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        if (permission == null || permission != PackageManager.PERMISSION_GRANTED) {
            // On M and later the listener is asked to request the permission and nothing starts;
            // the user has to tap again once it is granted. Below M, a missing permission throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionListener?.requestAudioPermission()
            } else {
                throw (IllegalStateException("android.permission.RECORD_AUDIO required for search"))
            }
            return
        }
        // The flag is set before the field is cleared. The clearing edit still sets searchQuery to
        // "" through doOnNext, but it is kept from the debounced submit.
        recognizing = true
        searchField.setText("")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Free-form model with partial results, so onPartialResults streams text while the user
        // speaks.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                if (DEBUG) { Log.v(TAG, "onReadyForSpeech") }
                speechOrb?.showListening()
                playSearchOpen()
            }

            override fun onRmsChanged(rmsdB: Float) {
                if (DEBUG) { Log.v(TAG, "onRmsChanged " + rmsdB) }
                // Negative RMS is clamped to 0, and other values are scaled by ten and truncated.
                // For example, 3.7 dB gives level 37.
                val level = if (rmsdB < 0) 0 else (10 * rmsdB).toInt()
                speechOrb?.setSoundLevel(level)
            }

            override fun onBufferReceived(buffer: ByteArray?) {
                if (DEBUG) { Log.v(TAG, "onBufferReceived " + buffer?.size) }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val results = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (DEBUG) { Log.v(TAG, "onPartialResults " + partialResults + " results " + results?.size) }
                if (results != null && results.size != 0) {
                    // The first entry is shown as settled text and an optional second entry as
                    // pending text. Both are normalized and lower-cased. Each update changes the
                    // field and so reaches onSearchQueryChange.
                    val stableText = results[0].normalize().toLowerCase()

                    if (DEBUG) { Log.v(TAG, "onPartialResults stableText " + stableText) }
                    val pendingText = if (results.size > 1) results[1].normalize().toLowerCase() else null
                    if (DEBUG) { Log.v(TAG, "onPartialResults pendingText " + pendingText) }
                    searchField.updateRecognizedText(stableText, pendingText)
                }
            }

            override fun onResults(results: Bundle?) {
                if (DEBUG) { Log.v(TAG, "onResults") }
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (matches != null) {
                    if (DEBUG) { Log.v(TAG, "Got results" + matches) }
                    // Only the first match is used. Setting the field to the same value produces
                    // no extra change report, and the submit is done here because the Rx filter
                    // blocks it while recognizing.
                    searchQuery = matches[0].normalize().toLowerCase()
                    searchField.setText(searchQuery)
                    searchQuery?.let {
                        submitQuery()
                    }
                }
                // Ends the session and plays the success sound after each delivered result,
                // including when no match list came back.
                stopRecognition()
                playSearchSuccess()
            }

            override fun onError(error: Int) {
                if (DEBUG) { Log.v(TAG, "onError " + error) }
                // Each branch only logs when DEBUG is set. Every error code ends the session and
                // plays the failure sound.
                when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> {
                        if (DEBUG) { Log.w(TAG, "recognizer audio error") }
                    }
                    SpeechRecognizer.ERROR_CLIENT -> {
                        if (DEBUG) { Log.w(TAG, "recognizer client error") }
                    }
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        if (DEBUG) { Log.w(TAG, "recognizer insufficient permissions") }
                    }
                    SpeechRecognizer.ERROR_NETWORK -> {
                        if (DEBUG) { Log.w(TAG, "recognizer network error") }
                    }
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                        if (DEBUG) { Log.w(TAG, "recognizer network timeout") }
                    }
                    SpeechRecognizer.ERROR_NO_MATCH -> {
                        if (DEBUG) { Log.w(TAG, "recognizer no match") }
                    }
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                        if (DEBUG) { Log.w(TAG, "recognizer busy") }
                    }
                    SpeechRecognizer.ERROR_SERVER -> {
                        if (DEBUG) { Log.w(TAG, "recognizer server error") }
                    }
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                        if (DEBUG) { Log.w(TAG, "recognizer speech timeout") }
                    }
                    else -> {
                        if (DEBUG) {
                            Log.d(TAG, "recognizer other error")
                        }
                    }
                }
                stopRecognition()
                playSearchFailure()
            }

            override fun onEndOfSpeech() {
                if (DEBUG) { Log.v(TAG, "onEndOfSpeech") }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {
            }

            override fun onBeginningOfSpeech() {
                if (DEBUG) { Log.v(TAG, "onBeginningOfSpeech") }
            }
        })
        listening = true
        speechRecognizer?.startListening(intent)
    }

    private fun stopRecognition() {
        if (DEBUG) { Log.v(TAG, String.format("stopRecognition (listening: %s, recognizing: %s)", listening, recognizing)) }
        // Does nothing unless a voice session is running, so it is safe to call from focus loss,
        // detach, setSearchQuery and setSpeechRecognizer.
        if (recognizing == false) {
            return
        }
        // Overwrites any partial text with the last query. After a cancelled session this is the
        // "" left by startRecognition.
        searchField.setText(searchQuery)
        // Cleared before the recognizer check, so the flag resets even when no recognizer is set.
        recognizing = false
        if (speechRecognizer == null) {
            return
        }
        speechOrb?.showNotListening()
        if (listening) {
            speechRecognizer?.cancel()
            listening = false
        }
        // Detaches this session's listener from the recognizer.
        speechRecognizer?.setRecognitionListener(null)
    }

    private fun loadSounds(context: Context) {
        soundPool?.let { soundPool ->
            for (resId in intArrayOf(R.raw.lb_voice_failure, R.raw.lb_voice_open, R.raw.lb_voice_success)) {
                // Each of the three samples is loaded with priority 1 and stored under its raw
                // resource id.
                soundMap.put(resId, soundPool.load(context, resId, 1))
            }
        }
    }

    private fun play(resId: Int) {
        // Posted to the view's handler. A resource id with no entry gives sample id 0, since
        // SparseIntArray.get returns 0 for missing keys.
        handler.post {
            val soundId = soundMap.get(resId)
            soundPool?.play(soundId, FULL_LEFT_VOLUME, FULL_RIGHT_VOLUME, DEFAULT_PRIORITY, DO_NOT_LOOP, DEFAULT_RATE)
        }
    }

    private fun playSearchOpen() = play(R.raw.lb_voice_open)
    private fun playSearchFailure() = play(R.raw.lb_voice_failure)
    private fun playSearchSuccess() = play(R.raw.lb_voice_success)

    private fun submitQuery() {
        // Empty queries are never submitted.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchBarListener?.onSearchQuerySubmit(searchQuery)
        }
    }

    private fun setSearchQueryInternal(query: String) {
        if (DEBUG) { Log.v(TAG, "setSearchQueryInternal " + query) }
        // Reports a change only when the text really differs, so repeated identical edits notify
        // once.
        if (TextUtils.equals(searchQuery, query) == false) {
            searchQuery = query
            searchBarListener?.onSearchQueryChange(query)
        }
    }

    private fun hideNativeKeyboard() = inputMethodManager?.hideSoftInputFromWindow(searchField.windowToken, 0)


    fun setSearchQuery(query: String) {
        // The voice session is stopped first; otherwise its restoring setText would later
        // overwrite the new query. The setText also feeds the Rx chain, so the query is submitted
        // after the debounce. The explicit call below reports the change only if the text watcher
        // has not already recorded it.
        stopRecognition()
        searchField.setText(query)
        setSearchQueryInternal(query)
    }

    fun setSearchBarListener(listener: SearchBar.SearchBarListener) {
        searchBarListener = listener
    }

    /**
     * The old recognizer is cancelled if it was listening and its listener is cleared. The bar
     * never calls destroy on a recognizer, so the caller keeps ownership. Passing null disables
     * voice, because startRecognition returns early without one.
     */
    fun setSpeechRecognizer(recognizer: SpeechRecognizer?) {
        stopRecognition()
        speechRecognizer?.let {
            it.setRecognitionListener(null)
            if (listening) {
                it.cancel()
                listening = false
            }
        }
        speechRecognizer = recognizer
    }

    fun setPermissionListener(listener: SearchBar.SearchBarPermissionListener) {
        permissionListener = listener
    }

    companion object {
        internal val TAG = TvSearchBar::class.java.simpleName
        /**
         * Every Log call in the class is guarded by this flag, so none of them run while it is
         * false.
         */
        internal const val DEBUG = false

        /**
         * Quiet period the typed text must reach before it is submitted.
         */
        private const val SEARCH_DEBOUNCE_MILLIS = 2000L
        /**
         * Arguments to SoundPool.play: full volume on both channels, priority 1, loop count 0
         * (play once) and normal speed.
         */
        const val FULL_LEFT_VOLUME = 1.0f
        const val FULL_RIGHT_VOLUME = 1.0f
        const val DEFAULT_PRIORITY = 1
        const val DO_NOT_LOOP = 0
        const val DEFAULT_RATE = 1.0f
    }
}
