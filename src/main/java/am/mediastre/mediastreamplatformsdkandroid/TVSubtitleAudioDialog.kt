/*
 * Builds a TV side-panel dialog that lists the player's subtitle and audio tracks and lets the
 * user pick one of each. The factory puts the player, an optional track selector, a dismiss
 * callback and an optional localized context into fields. onViewCreated then reads the player's
 * track selection parameters, builds one option list per track type, and inflates one row per
 * option into two containers. Clicking a row writes new track selection parameters to the player,
 * then moves the checkmark locally without re-reading the player's state. Dismissal invokes the
 * callback.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.Locale

@UnstableApi
class TVSubtitleAudioDialog : DialogFragment() {
    companion object {
        /**
         * Assigns the collaborators straight into fields and writes nothing to the fragment's
         * arguments, so they exist only on this instance.
         */
        fun newInstance(
            player: Player,
            trackSelector: DefaultTrackSelector?,
            onDismiss: () -> Unit,
            localizedContext: Context? = null
        ): TVSubtitleAudioDialog {
            val dialog = TVSubtitleAudioDialog()
            dialog.player = player
            dialog.trackSelector = trackSelector
            dialog.onDismissCallback = onDismiss
            dialog.localizedContext = localizedContext
            return dialog
        }
    }

    private var player: Player? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var onDismissCallback: (() -> Unit)? = null
    private var localizedContext: Context? = null

    /**
     * The localized context, when given, takes precedence for strings, colors and row inflation;
     * without it requireContext throws if the fragment is not attached.
     */
    private fun getContextToUse(): Context {
        return localizedContext ?: requireContext()
    }

    /**
     * A null trackGroup with trackIndex -1 marks the "Off" row; otherwise the pair names one track
     * by its group and its index inside that group.
     */
    data class SubtitleOption(
        val label: String,
        val trackGroup: TrackGroup?,
        val trackIndex: Int,
        val isSelected: Boolean
    )

    /**
     * Same shape as SubtitleOption, but the null-group row here means "Auto" rather than "Off".
     */
    data class AudioOption(
        val label: String,
        val trackGroup: TrackGroup?,
        val trackIndex: Int,
        val isSelected: Boolean
    )

    /**
     * Assigned in onViewCreated; every add and update method below touches them, so none may run
     * before the view exists.
     */
    private lateinit var subtitleContainer: LinearLayout
    private lateinit var audioContainer: LinearLayout

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.TVSettingsDialogTheme)
        dialog.setContentView(R.layout.tv_subtitle_audio_dialog)

        // Sizes the window to a fixed dimension width and full height, pinned to the end edge so
        // the panel sits along one side of the screen.
        dialog.window?.apply {
            setLayout(
                resources.getDimensionPixelSize(R.dimen.tv_settings_dialog_width),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.END or Gravity.FILL_VERTICAL)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tv_subtitle_audio_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subtitleContainer = view.findViewById(R.id.subtitle_options_container)
        audioContainer = view.findViewById(R.id.audio_options_container)

        val subtitlesHeader = view.findViewById<TextView>(R.id.subtitles_header)
        val audioHeader = view.findViewById<TextView>(R.id.audio_header)

        // Headers use the context from getContextToUse, so their language follows the localized
        // context; the safe calls tolerate a layout without these header views.
        subtitlesHeader?.text = getContextToUse().getString(R.string.subtitles)
        audioHeader?.text = getContextToUse().getString(R.string.audio)

        // Subtitle rows are built before audio rows, so if rows in both lists are selected, the
        // audio row's posted focus request is queued last.
        setupSubtitleOptions()
        setupAudioOptions()
    }

    private fun setupSubtitleOptions() {
        // Without a player neither list gets any rows, not even "Off".
        val player = this.player ?: return
        val selector = this.trackSelector
        val trackSelectionParameters = player.trackSelectionParameters

        val subtitleOptions = mutableListOf<SubtitleOption>()

        // Add "Off" option
        val isOffSelected = trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // "Off" is always the first row and is checked only when the text track type is in
        // disabledTrackTypes.
        subtitleOptions.add(
            SubtitleOption(
                getContextToUse().getString(R.string.off),
                null,
                -1,
                isOffSelected
            )
        )

        // Get available subtitle tracks
        val mappedTrackInfo = selector?.currentMappedTrackInfo
        // Mapped track info is null when no selector was passed or it has not mapped tracks yet;
        // the else branch then reads player.currentTracks instead.
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups.get(groupIndex)
                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)
                            val label = getTrackDisplayName(format)
                            // A subtitle row is checked either by an explicit override or by the
                            // player actually having selected that track.
                            val isSelected = isTrackSelected(trackGroup, trackIndex, trackSelectionParameters, player.currentTracks)
                            subtitleOptions.add(SubtitleOption(label, trackGroup, trackIndex, isSelected))
                        }
                    }
                }
            }
        } else {
            // Fallback: get tracks from player
            val tracks = player.currentTracks
            for (trackGroup in tracks.groups) {
                if (trackGroup.type == C.TRACK_TYPE_TEXT) {
                    // Stores the underlying mediaTrackGroup so both branches keep the same
                    // TrackGroup type that overrides are keyed and compared by.
                    val mediaTrackGroup = trackGroup.mediaTrackGroup
                    for (trackIndex in 0 until mediaTrackGroup.length) {
                        val format = mediaTrackGroup.getFormat(trackIndex)
                        val label = getTrackDisplayName(format)
                        val isSelected = isTrackSelected(mediaTrackGroup, trackIndex, trackSelectionParameters, player.currentTracks)
                        subtitleOptions.add(SubtitleOption(label, mediaTrackGroup, trackIndex, isSelected))
                    }
                }
            }
        }

        // Add options to UI
        subtitleOptions.forEach { option ->
            addSubtitleOption(option)
        }
    }

    private fun setupAudioOptions() {
        val player = this.player ?: return
        val selector = this.trackSelector
        val trackSelectionParameters = player.trackSelectionParameters

        val audioOptions = mutableListOf<AudioOption>()

        // Check if auto is selected
        val isAutoSelected = trackSelectionParameters.overrides.entries.none { entry ->
            player.currentTracks.groups.any { group ->
                group.type == C.TRACK_TYPE_AUDIO && group.mediaTrackGroup == entry.key
            }
        }

        // "Auto" is checked when no override key equals an audio group in currentTracks; for
        // example, if overrides hold only a text group, Auto stays checked.
        audioOptions.add(AudioOption(
            getContextToUse().getString(R.string.auto),
            null,
            -1,
            isAutoSelected
        ))

        // Get available audio tracks
        val mappedTrackInfo = selector?.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups.get(groupIndex)
                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)
                            val label = getTrackDisplayName(format)
                            // Audio rows are checked only through explicit overrides, not by what
                            // the player is playing, so with no audio override only "Auto" shows a
                            // checkmark.
                            val isSelected = trackSelectionParameters.overrides.values.any { override ->
                                override.mediaTrackGroup == trackGroup && override.trackIndices.contains(trackIndex)
                            }
                            audioOptions.add(AudioOption(label, trackGroup, trackIndex, isSelected))
                        }
                    }
                }
            }
        } else {
            // Fallback: get tracks from player
            val tracks = player.currentTracks
            for (trackGroup in tracks.groups) {
                if (trackGroup.type == C.TRACK_TYPE_AUDIO) {
                    val mediaTrackGroup = trackGroup.mediaTrackGroup
                    for (trackIndex in 0 until mediaTrackGroup.length) {
                        val format = mediaTrackGroup.getFormat(trackIndex)
                        val label = getTrackDisplayName(format)
                        val isSelected = trackSelectionParameters.overrides.values.any { override ->
                            override.mediaTrackGroup == mediaTrackGroup && override.trackIndices.contains(trackIndex)
                        }
                        audioOptions.add(AudioOption(label, mediaTrackGroup, trackIndex, isSelected))
                    }
                }
            }
        }

        // Add options to UI
        audioOptions.forEach { option ->
            addAudioOption(option)
        }
    }

    /**
     * Uses the format label first, then the language, then the "unknown" string; e.g. a null label
     * with language "es" yields Locale("es").displayLanguage, named in the default locale rather
     * than the localized context.
     */
    private fun getTrackDisplayName(format: Format): String {
        val language = format.language
        val label = format.label
        return when {
            !label.isNullOrEmpty() -> label
            !language.isNullOrEmpty() -> Locale(language).displayLanguage
            else -> getContextToUse().getString(R.string.unknown)
        }
    }

    /**
     * Only subtitle setup calls this; the fallback scan over currentTracks is restricted to text
     * groups.
     */
    private fun isTrackSelected(
        trackGroup: TrackGroup,
        trackIndex: Int,
        trackSelectionParameters: TrackSelectionParameters,
        currentTracks: Tracks
    ): Boolean {
        // Check if there's an explicit override for this track
        val hasExplicitOverride = trackSelectionParameters.overrides.values.any { override ->
            override.mediaTrackGroup == trackGroup && override.trackIndices.contains(trackIndex)
        }
        
        // An override wins immediately, even if the player has not applied it yet.
        if (hasExplicitOverride) {
            return true
        }
        
        // Check if this track is currently selected by the player
        for (group in currentTracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT && group.mediaTrackGroup == trackGroup && group.isTrackSelected(trackIndex)) {
                return true
            }
        }
        
        return false
    }

    private fun addSubtitleOption(option: SubtitleOption) {
        // Inflated against the container for its layout params but not attached yet; rows are
        // appended in list order, so "Off" comes first.
        val optionView = LayoutInflater.from(getContextToUse()).inflate(R.layout.tv_setting_option_item, subtitleContainer, false)
        
        val optionText = optionView.findViewById<TextView>(R.id.option_text)
        val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)

        optionText.text = option.label
        // The option is stored as the view tag after this so updateSubtitleSelection can match
        // rows back to options.
        checkIcon.visibility = if (option.isSelected) View.VISIBLE else View.GONE

        // Store the option data for later use
        optionView.tag = option

        // Change checkmark color based on focus only if it's visible (selected)
        optionView.setOnFocusChangeListener { _, hasFocus ->
            if (checkIcon.visibility == View.VISIBLE) {
                // Only a visible checkmark is recolored: black while the row is focused, white
                // otherwise; a hidden icon keeps whatever filter it last had.
                val checkColor = if (hasFocus) {
                    getContextToUse().getColor(android.R.color.black)
                } else {
                    getContextToUse().getColor(R.color.white)
                }
                checkIcon.setColorFilter(checkColor)
            }
        }

        optionView.setOnClickListener {
            selectSubtitle(option)
        }

        // Request focus for selected item
        if (option.isSelected) {
            // Posted because the row is only added to the container after this; each selected row
            // queues its own request, and the last one to run keeps focus.
            optionView.post { optionView.requestFocus() }
        }

        subtitleContainer.addView(optionView)
    }

    private fun addAudioOption(option: AudioOption) {
        // Same row layout and behavior as the subtitle rows, appended to the audio container.
        val optionView = LayoutInflater.from(getContextToUse()).inflate(R.layout.tv_setting_option_item, audioContainer, false)
        
        val optionText = optionView.findViewById<TextView>(R.id.option_text)
        val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)

        optionText.text = option.label
        checkIcon.visibility = if (option.isSelected) View.VISIBLE else View.GONE

        // Store the option data for later use
        optionView.tag = option

        // Change checkmark color based on focus only if it's visible (selected)
        optionView.setOnFocusChangeListener { _, hasFocus ->
            if (checkIcon.visibility == View.VISIBLE) {
                val checkColor = if (hasFocus) {
                    getContextToUse().getColor(android.R.color.black)
                } else {
                    getContextToUse().getColor(R.color.white)
                }
                checkIcon.setColorFilter(checkColor)
            }
        }

        // Clicking routes to selectAudio, which rewrites only audio overrides and leaves text
        // settings alone.
        optionView.setOnClickListener {
            selectAudio(option)
        }

        // Request focus for selected item
        if (option.isSelected) {
            optionView.post { optionView.requestFocus() }
        }

        audioContainer.addView(optionView)
    }

    private fun selectSubtitle(option: SubtitleOption) {
        val player = this.player ?: return
        // buildUpon copies the current parameters, so settings for other track types survive this
        // change.
        val trackSelectionParameters = player.trackSelectionParameters.buildUpon()

        // Clear all text track overrides first
        trackSelectionParameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)

        // Off sets the text type disabled; picking a track re-enables it and adds an override for
        // that one index, e.g. group G index 2 gives an override of G with indices [2].
        if (option.trackGroup == null) {
            // Disable text tracks
            trackSelectionParameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // Enable text tracks and select specific track
            trackSelectionParameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            val override = TrackSelectionOverride(option.trackGroup, listOf(option.trackIndex))
            trackSelectionParameters.addOverride(override)
        }

        // Assigning the parameters makes the player re-select tracks; the checkmark below follows
        // the clicked option, not the player's resulting selection.
        player.trackSelectionParameters = trackSelectionParameters.build()

        // Update UI immediately based on user selection
        updateSubtitleSelection(option)
    }

    private fun selectAudio(option: AudioOption) {
        val player = this.player ?: return
        val trackSelectionParameters = player.trackSelectionParameters.buildUpon()

        // Clear all audio track overrides first
        trackSelectionParameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO)

        if (option.trackGroup != null) {
            // Select specific audio track
            val override = TrackSelectionOverride(option.trackGroup, listOf(option.trackIndex))
            trackSelectionParameters.addOverride(override)
        }

        // As with subtitles, the UI update afterwards is driven by the clicked option.
        player.trackSelectionParameters = trackSelectionParameters.build()

        // Update UI immediately based on user selection
        updateAudioSelection(option)
    }

    /**
     * Clears every checkmark, then checks the first row whose tagged option matches: by null group
     * for "Off", otherwise by equal group and index.
     */
    private fun updateSubtitleSelection(selectedOption: SubtitleOption) {
        // First pass: hide all checkmarks
        for (i in 0 until subtitleContainer.childCount) {
            val optionView = subtitleContainer.getChildAt(i)
            val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)
            checkIcon.visibility = View.GONE
        }

        // Second pass: show checkmark for selected option
        for (i in 0 until subtitleContainer.childCount) {
            val optionView = subtitleContainer.getChildAt(i)
            // Rows without a SubtitleOption tag are skipped rather than failing the cast.
            val option = optionView.tag as? SubtitleOption
            if (option != null) {
                val isMatch = if (selectedOption.trackGroup == null) {
                    // Selected "Off" option - check if this option is also "Off"
                    option.trackGroup == null
                } else {
                    // Selected specific subtitle - check if this option matches
                    option.trackGroup == selectedOption.trackGroup && 
                    option.trackIndex == selectedOption.trackIndex
                }
                
                if (isMatch) {
                    val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)
                    checkIcon.visibility = View.VISIBLE
                    // Black matches the focused color from the focus listener, since the clicked
                    // row holds focus.
                    checkIcon.setColorFilter(getContextToUse().getColor(android.R.color.black))
                    break // Found the matching option, stop iterating
                }
            }
        }
    }

    /**
     * Same two-pass scheme for the audio list, with the null-group row standing for "Auto".
     */
    private fun updateAudioSelection(selectedOption: AudioOption) {
        // First pass: hide all checkmarks
        for (i in 0 until audioContainer.childCount) {
            val optionView = audioContainer.getChildAt(i)
            val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)
            checkIcon.visibility = View.GONE
        }

        // Second pass: show checkmark for selected option
        for (i in 0 until audioContainer.childCount) {
            val optionView = audioContainer.getChildAt(i)
            // Rows without an AudioOption tag are skipped rather than failing the cast.
            val option = optionView.tag as? AudioOption
            if (option != null) {
                val isMatch = if (selectedOption.trackGroup == null) {
                    // Selected "Auto" option - check if this option is also "Auto"
                    option.trackGroup == null
                } else {
                    // Selected specific audio track - check if this option matches
                    option.trackGroup == selectedOption.trackGroup && 
                    option.trackIndex == selectedOption.trackIndex
                }
                
                if (isMatch) {
                    val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)
                    checkIcon.visibility = View.VISIBLE
                    // Black, as for subtitles, because the clicked row is the focused one.
                    checkIcon.setColorFilter(getContextToUse().getColor(android.R.color.black))
                    break // Found the matching option, stop iterating
                }
            }
        }
    }

    /**
     * The callback runs after the base dismissal on every dismiss path, and nothing happens if it
     * was never set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }
}
