package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.databinding.ExoTrackSelectionDialogBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.TrackSelectionDialogBinding
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.TrackSelectionView
import androidx.viewpager.widget.PagerAdapter

/**
 * A dialog with one tab per track type (video, audio, text) of the player's current tracks, each
 * a TrackSelectionView. OK hands the chosen parameters to the listener; Cancel drops them. The
 * player's tracks and parameters are read once, by createForPlayer, into fields that are never
 * saved to a Bundle, so an instance the system recreates shows no tabs.
 */
@UnstableApi
class TrackSelectionDialog : DialogFragment() {

    interface TrackSelectionListener {
        fun onTracksSelected(trackSelectionParameters: TrackSelectionParameters?)
    }

    companion object {
        private val SUPPORTED_TRACK_TYPES =
            listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)

        /**
         * True when the player has at least one video, audio or text track group, that is, when
         * the dialog would show at least one tab.
         */
        fun willHaveContent(player: Player): Boolean {
            // The command is checked first, so currentTracks is read only when the player offers
            // it.
            return player.isCommandAvailable(Player.COMMAND_GET_TRACKS) &&
                player.currentTracks.groups.any { it.type in SUPPORTED_TRACK_TYPES }
        }

        /**
         * localizedContext, when given, supplies the tab titles in place of the fragment's own
         * context.
         */
        fun createForPlayer(
            player: Player,
            listener: TrackSelectionListener,
            localizedContext: Context? = null
        ): TrackSelectionDialog {
            return TrackSelectionDialog().apply {
                // A snapshot. OK builds on it, so parameter changes made on the player while the
                // dialog is open are overwritten.
                this.trackSelectionParameters = player.trackSelectionParameters
                this.listener = listener
                this.localizedContext = localizedContext
                for (trackType in SUPPORTED_TRACK_TYPES) {
                    // Tabs follow SUPPORTED_TRACK_TYPES order, and a type with no groups gets no
                    // tab, so there are zero to three tabs.
                    val groups = player.currentTracks.groups.filter { it.type == trackType }
                    if (groups.isNotEmpty()) {
                        tabs.add(TrackTypeTab(trackType, groups, player.trackSelectionParameters))
                    }
                }
            }
        }
    }

    /**
     * The state of one tab. It outlives the tab's view, which the ViewPager may drop and rebuild.
     */
    private class TrackTypeTab(
        val trackType: Int,
        val groups: List<Tracks.Group>,
        parameters: TrackSelectionParameters
    ) : TrackSelectionView.TrackSelectionListener {
        var isDisabled: Boolean = parameters.disabledTrackTypes.contains(trackType)
        /**
         * Only overrides that touch this tab's groups are kept. With false, at most one of them
         * survives.
         */
        var overrides: Map<TrackGroup, TrackSelectionOverride> =
            TrackSelectionView.filterOverrides(parameters.overrides, groups, false)

        override fun onTrackSelectionChanged(
            isDisabled: Boolean,
            overrides: Map<TrackGroup, TrackSelectionOverride>
        ) {
            // Called by the view on every change. The values stay here after the page view is
            // destroyed, and instantiateItem re-inits a new view from them.
            this.isDisabled = isDisabled
            this.overrides = overrides
        }
    }

    private var trackSelectionParameters: TrackSelectionParameters? = null
    private var listener: TrackSelectionListener? = null
    private var localizedContext: Context? = null
    /**
     * Filled only by createForPlayer. A recreated instance has an empty list, so its pager shows
     * nothing.
     */
    private val tabs = mutableListOf<TrackTypeTab>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = TrackSelectionDialogBinding.inflate(inflater, container, false)
        binding.trackSelectionDialogViewPager.adapter = TabsAdapter()
        binding.trackSelectionDialogTabLayout.setupWithViewPager(binding.trackSelectionDialogViewPager)
        // A single tab needs no tab strip.
        binding.trackSelectionDialogTabLayout.visibility =
            if (tabs.size > 1) View.VISIBLE else View.GONE
        // Cancel never calls the listener, so changes made in the tabs are dropped.
        binding.trackSelectionDialogCancelButton.setOnClickListener { dismiss() }
        binding.trackSelectionDialogOkButton.setOnClickListener {
            // The listener is called before dismiss, while the fragment is still attached.
            listener?.onTracksSelected(buildParameters())
            dismiss()
        }
        return binding.root
    }

    /**
     * Each tab's type is enabled or disabled as chosen and its overrides replace the old ones of
     * that type; types without a tab keep what they had.
     */
    private fun buildParameters(): TrackSelectionParameters? {
        // Null only when createForPlayer did not build this instance. The listener is then null
        // too, so OK just dismisses.
        val builder = trackSelectionParameters?.buildUpon() ?: return null
        for (tab in tabs) {
            builder.setTrackTypeDisabled(tab.trackType, tab.isDisabled)
            // Cleared before adding, so choosing "Auto" (no overrides) removes an earlier override
            // of this type instead of leaving it.
            builder.clearOverridesOfType(tab.trackType)
            tab.overrides.values.forEach { builder.addOverride(it) }
        }
        return builder.build()
    }

    private fun getTabTitle(trackType: Int): String {
        // requireContext throws when detached. Titles are only asked for while the pager is shown,
        // that is, while attached.
        val context = localizedContext ?: requireContext()
        // Any type other than video or audio gets the subtitles title. Only text reaches that
        // branch.
        return when (trackType) {
            C.TRACK_TYPE_VIDEO -> context.getString(R.string.quality)
            C.TRACK_TYPE_AUDIO -> context.getString(R.string.audio)
            else -> context.getString(R.string.subtitles)
        }
    }

    private inner class TabsAdapter : PagerAdapter() {
        override fun getCount(): Int = tabs.size

        override fun getPageTitle(position: Int): CharSequence = getTabTitle(tabs[position].trackType)

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val tab = tabs[position]
            // attachToParent is true because instantiateItem must add the page to the container
            // itself. destroyItem undoes that.
            val page = ExoTrackSelectionDialogBinding.inflate(
                LayoutInflater.from(container.context), container, true
            )
            page.exoTrackSelectionView.apply {
                // Only subtitles get a "None" row; the first row of every tab is "Auto", which
                // leaves the choice to the player.
                setShowDisableOption(tab.trackType == C.TRACK_TYPE_TEXT)
                // The null comparator keeps tracks in the order the player lists them.
                init(tab.groups, tab.isDisabled, tab.overrides, null, tab)
            }
            return page.root
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
