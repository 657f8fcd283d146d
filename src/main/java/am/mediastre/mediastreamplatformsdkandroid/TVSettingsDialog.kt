/*
 * Shows a TV-style settings panel, anchored top-right, that lists video qualities and playback
 * speeds for a Media3 Player and applies the one the user picks. newInstance stores the player,
 * config and callback. onCreateDialog binds the containers and fills them from the player's
 * current tracks and speed. onStart then resizes the window after layout so it fits its content,
 * up to 88% of the screen height. Each row keeps its option as a view tag, and a click changes the
 * player's track-selection parameters or speed, then walks the rows again to move the check icon.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.DialogFragment
import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlin.math.min

@UnstableApi
class TVSettingsDialog : DialogFragment() {

    /**
     * When null, setupQualityOptions adds no rows, selectQuality and selectSpeed return at once,
     * and the speed rows fall back to 1.0 as the current speed.
     */
    private var player: Player? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var onDismissCallback: (() -> Unit)? = null
    /**
     * Optional context used for every string, inflation and color lookup, so labels can come from
     * a different locale than the fragment's own context.
     */
    private var localizedContext: Context? = null
    private var msConfig: MediastreamPlayerConfig? = null
    /**
     * These three are bound in onCreateDialog and must not be read before it runs.
     */
    private lateinit var qualityContainer: LinearLayout
    private lateinit var speedContainer: LinearLayout
    private lateinit var speedSectionHeader: TextView

    /**
     * The Auto row is marked by height -1, a null trackGroup and trackIndex -1, and selectQuality
     * and updateQualitySelection treat it by that height. Any other row names one track index
     * inside one video group.
     */
    data class QualityOption(
        val label: String,
        val height: Int,
        val trackGroup: TrackGroup?,
        val trackIndex: Int,
        val isSelected: Boolean
    )

    data class SpeedOption(
        val label: String,
        val speed: Float
    )

    companion object {
        /**
         * The values are set as plain properties, not as fragment arguments, so they are not
         * restored if the framework recreates the fragment.
         */
        fun newInstance(
            player: Player,
            trackSelector: DefaultTrackSelector?,
            msConfig: MediastreamPlayerConfig?,
            onDismiss: () -> Unit,
            localizedContext: Context? = null
        ): TVSettingsDialog {
            return TVSettingsDialog().apply {
                this.player = player
                this.trackSelector = trackSelector
                this.msConfig = msConfig
                this.onDismissCallback = onDismiss
                this.localizedContext = localizedContext
            }
        }
    }

    /**
     * The localized context wins when given, otherwise the fragment's host context is used.
     */
    private fun getContextToUse(): Context {
        return localizedContext ?: requireContext()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.TVSettingsDialogTheme)
        dialog.setContentView(R.layout.tv_settings_dialog)

        // The fixed width comes from a dimension resource and the height starts as wrap content,
        // which applyTvSettingsDialogWindowSizing later refines.
        val width = resources.getDimensionPixelSize(R.dimen.tv_settings_dialog_width)
        dialog.window?.run {
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.TOP or Gravity.END)
        }

        // Containers are bound before the setup calls below, because both setup methods add rows
        // to them and the speed setup may hide its header.
        qualityContainer = dialog.findViewById(R.id.quality_options_container)
        speedContainer = dialog.findViewById(R.id.speed_options_container)
        val qualityHeader = dialog.findViewById<TextView>(R.id.quality_header)
        speedSectionHeader = dialog.findViewById(R.id.speed_section_header)
        qualityHeader?.text = getContextToUse().getString(R.string.quality)
        speedSectionHeader.text = getContextToUse().getString(R.string.speed)

        setupQualityOptions()
        setupSpeedOptions()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        // Posting to the root delays sizing until after the first layout pass, when the inflated
        // rows exist and can be measured.
        dialog.findViewById<FrameLayout>(R.id.tv_settings_root)?.post {
            applyTvSettingsDialogWindowSizing()
        }
    }

    /**
     * Sizes the root to the content height, capped at 88% of the display height, so long lists
     * scroll inside the ScrollView instead of growing past the screen.
     */
    private fun applyTvSettingsDialogWindowSizing() {
        val d = dialog ?: return
        val root = d.findViewById<FrameLayout>(R.id.tv_settings_root) ?: return
        val scroll = d.findViewById<ScrollView>(R.id.tv_settings_scroll) ?: return
        val inner = scroll.getChildAt(0) ?: return
        val width = resources.getDimensionPixelSize(R.dimen.tv_settings_dialog_width)
        // The only child is measured at the exact dialog width with unlimited height to get its
        // full natural height.
        val specW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        inner.measure(specW, specH)
        val contentHeight = inner.measuredHeight + scroll.paddingTop + scroll.paddingBottom
        val maxHeight = (resources.displayMetrics.heightPixels * 0.88f).toInt()
        // Example: content of 900px on a 1080px-high display gives max 950 and a target of 900.
        // Content of 1400px gives 950 and scrolls. The lower bound of 1 keeps the height positive.
        val target = min(contentHeight, maxHeight).coerceAtLeast(1)
        root.updateLayoutParams<ViewGroup.LayoutParams> {
            height = target
            this.width = width
        }
        (scroll.layoutParams as FrameLayout.LayoutParams).apply {
            this.width = FrameLayout.LayoutParams.MATCH_PARENT
            this.height = FrameLayout.LayoutParams.MATCH_PARENT
        }
        scroll.layoutParams = scroll.layoutParams
        root.requestLayout()
        d.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * True only when both dvrStart and dvrEnd are non-null and non-empty.
     */
    private fun isVodCase(): Boolean {
        return !msConfig?.dvrStart.isNullOrEmpty() && !msConfig?.dvrEnd.isNullOrEmpty()
    }

    /**
     * Checks run in order: VOD shows speeds, then a config with both DVR bounds shows them, then
     * LIVE hides them. Any other type, or a null config, shows them.
     */
    private fun shouldShowSpeedOptions(): Boolean {
        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.VOD) {return true}
        if (isVodCase()) {return true}
        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr != true) {return false}
        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {return false}
        return true
    }

    private fun setupQualityOptions() {
        val currentPlayer = player ?: return
        val tracks = currentPlayer.currentTracks
        val currentParameters = currentPlayer.trackSelectionParameters

        val qualityOptions = mutableListOf<QualityOption>()
        var hasVideoTracks = false

        // Auto counts as selected when no override key matches a video group among the current
        // tracks. Overrides for audio or text groups do not affect it.
        val isAutoSelected = !currentParameters.overrides.entries.any { override ->
            tracks.groups.any { group ->
                group.type == C.TRACK_TYPE_VIDEO &&
                        group.mediaTrackGroup == override.key
            }
        }

        qualityOptions.add(
            QualityOption(
                label = getContextToUse().getString(R.string.auto),
                height = -1,
                trackGroup = null,
                trackIndex = -1,
                isSelected = isAutoSelected
            )
        )

        for (trackGroupInfo in tracks.groups) {
            if (trackGroupInfo.type == C.TRACK_TYPE_VIDEO) {
                hasVideoTracks = true
                val trackGroup = trackGroupInfo.mediaTrackGroup
                // Heights are deduplicated within each group, so two 720p variants with different
                // bitrates give one row, pointing at the first index found. A height of zero or
                // less is skipped.
                val seenHeights = mutableSetOf<Int>()

                for (i in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(i)
                    val height = format.height

                    if (height > 0 && !seenHeights.contains(height)) {
                        seenHeights.add(height)
                        val qualityLabel = "${height}p"
                        // A row is checked when some override targets this exact group and
                        // includes this track index.
                        val isSelected = currentParameters.overrides.values.any { override ->
                            override.mediaTrackGroup == trackGroup && override.trackIndices.contains(i)
                        }

                        qualityOptions.add(
                            QualityOption(
                                label = qualityLabel,
                                height = height,
                                trackGroup = trackGroup,
                                trackIndex = i,
                                isSelected = isSelected
                            )
                        )
                    }
                }
            }
        }

        // Auto first, then the highest resolutions
        qualityOptions.sortWith(compareBy<QualityOption> { it.height != -1 }.thenByDescending { it.height })

        // With video heights 720, 1080 and 480, the rows are added as Auto, 1080p, 720p, 480p.
        qualityOptions.forEach { option ->
            addQualityOption(option)
        }
    }

    private fun setupSpeedOptions() {
        if (!shouldShowSpeedOptions()) {
            speedSectionHeader.visibility = View.GONE
            speedContainer.visibility = View.GONE
            return
        }

        val currentPlayer = player
        // Without a player the current speed is taken as 1.0, so Normal gets the check.
        val currentSpeed = currentPlayer?.playbackParameters?.speed ?: 1.0f

        val speedOptions = listOf(
            SpeedOption(getContextToUse().getString(R.string.speed_05x), 0.5f),
            SpeedOption(getContextToUse().getString(R.string.normal), 1.0f),
            SpeedOption(getContextToUse().getString(R.string.speed_15x), 1.5f),
            SpeedOption(getContextToUse().getString(R.string.speed_2x), 2.0f),
        )

        speedOptions.forEach { option ->
            addSpeedOption(option, currentSpeed)
        }
    }

    private fun addQualityOption(option: QualityOption) {
        val inflater = LayoutInflater.from(getContextToUse())
        val optionView = inflater.inflate(R.layout.tv_setting_option_item, qualityContainer, false)

        val optionText = optionView.findViewById<TextView>(R.id.option_text)
        val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)

        optionText.text = option.label
        // The check shows only on the row already chosen, whether Auto or an overridden track.
        checkIcon.visibility = if (option.isSelected) View.VISIBLE else View.GONE
        optionView.tag = option

        // The icon is tinted black while its row has focus and white otherwise. Only visible icons
        // are re-tinted.
        optionView.setOnFocusChangeListener { _, hasFocus ->
            if (checkIcon.visibility == View.VISIBLE) {
                checkIcon.setColorFilter(
                    if (hasFocus) getContextToUse().getColor(android.R.color.black)
                    else getContextToUse().getColor(R.color.white)
                )
            }
        }

        optionView.setOnClickListener { selectQuality(option) }

        // Focus moves to the selected row after it is attached, so the D-pad starts on the current
        // choice.
        if (option.isSelected) {
            optionView.post { optionView.requestFocus() }
        }

        qualityContainer.addView(optionView)
    }

    private fun addSpeedOption(option: SpeedOption, currentSpeed: Float) {
        val inflater = LayoutInflater.from(getContextToUse())
        val optionView = inflater.inflate(R.layout.tv_setting_option_item, speedContainer, false)
        val optionText = optionView.findViewById<TextView>(R.id.option_text)
        val checkIcon = optionView.findViewById<ImageView>(R.id.check_icon)
        optionText.text = option.label
        // The 0.1 tolerance absorbs float error. A current speed of 1.05 checks Normal, but 1.25
        // matches none of the four rows.
        val isSelected = kotlin.math.abs(currentSpeed - option.speed) < 0.1f
        checkIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
        // The float tag is read back by updateSpeedSelection to find the row to check.
        optionView.tag = option.speed

        optionView.setOnFocusChangeListener { _, hasFocus ->
            if (checkIcon.visibility == View.VISIBLE) {
                checkIcon.setColorFilter(
                    if (hasFocus) getContextToUse().getColor(android.R.color.black)
                    else getContextToUse().getColor(R.color.white)
                )
            }
        }

        optionView.setOnClickListener { selectSpeed(option.speed) }

        if (isSelected) {
            optionView.post { optionView.requestFocus() }
        }

        speedContainer.addView(optionView)
    }

    private fun selectQuality(option: QualityOption) {
        val currentPlayer = player ?: return

        val parameters = currentPlayer.trackSelectionParameters.buildUpon()
        // Earlier video overrides are cleared first, so only one video override stays active. Auto
        // leaves none, which lets the selector choose adaptively.
        parameters.clearOverridesOfType(C.TRACK_TYPE_VIDEO)

        if (option.height != -1 && option.trackGroup != null) {
            val override = TrackSelectionOverride(option.trackGroup, listOf(option.trackIndex))
            parameters.addOverride(override)
        }

        currentPlayer.trackSelectionParameters = parameters.build()
        // The check icons are updated right away, without waiting for the player to report new
        // tracks.
        updateQualitySelection(option)
    }

    private fun selectSpeed(speed: Float) {
        val currentPlayer = player ?: return
        // Only the speed changes, and the pitch in the current playback parameters is kept.
        val playbackParameters = currentPlayer.playbackParameters.withSpeed(speed)
        currentPlayer.playbackParameters = playbackParameters
        updateSpeedSelection(speed)
    }

    /**
     * Hides every check, then shows the first row whose height equals the selected one. Auto
     * matches by its -1 height. The icon tint follows the row's current focus.
     */
    private fun updateQualitySelection(selectedOption: QualityOption) {
        for (i in 0 until qualityContainer.childCount) {
            val child = qualityContainer.getChildAt(i)
            val checkIcon = child.findViewById<ImageView>(R.id.check_icon)
            checkIcon.visibility = View.GONE
        }

        for (i in 0 until qualityContainer.childCount) {
            val child = qualityContainer.getChildAt(i)
            val option = child.tag as? QualityOption

            if (option != null && option.height == selectedOption.height) {
                val checkIcon = child.findViewById<ImageView>(R.id.check_icon)
                checkIcon.visibility = View.VISIBLE
                checkIcon.setColorFilter(
                    if (child.hasFocus()) getContextToUse().getColor(android.R.color.black)
                    else getContextToUse().getColor(R.color.white)
                )
                return
            }
        }
    }

    /**
     * Unlike the quality pass, this one does not stop early, so every row within 0.1 of the chosen
     * speed gets its check.
     */
    private fun updateSpeedSelection(selectedSpeed: Float) {
        for (i in 0 until speedContainer.childCount) {
            val child = speedContainer.getChildAt(i)
            val checkIcon = child.findViewById<ImageView>(R.id.check_icon)
            checkIcon.visibility = View.GONE
        }

        for (i in 0 until speedContainer.childCount) {
            val child = speedContainer.getChildAt(i)
            val speed = child.tag as? Float

            if (speed != null && kotlin.math.abs(speed - selectedSpeed) < 0.1f) {
                val checkIcon = child.findViewById<ImageView>(R.id.check_icon)
                checkIcon.visibility = View.VISIBLE
                checkIcon.setColorFilter(
                    if (child.hasFocus()) getContextToUse().getColor(android.R.color.black)
                    else getContextToUse().getColor(R.color.white)
                )
            }
        }
    }

    /**
     * The caller's callback runs after the framework's own dismiss handling, each time the dialog
     * is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }
}
