// Stand-in for androidx.media3.exoplayer.ima.ImaAdsLoader from the media3 IMA extension
// (androidx.media3:media3-exoplayer-ima), which no registry here serves. Ad services are not
// rebuilt: this is a plain stand-in that lets the project's code run. It requests no ads: every
// start reports an ad playback state with no ad groups, so the content plays, and reports the
// missing ads as a failed ad request, to the builder's AdErrorListener and to the media source,
// so the caller's ad error path runs. It holds only the members the project calls.
package androidx.media3.exoplayer.ima

import android.content.Context

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.UiElement

import java.io.IOException

@UnstableApi
class ImaAdsLoader private constructor(
    private val adErrorListener: AdErrorEvent.AdErrorListener?
) : AdsLoader {

    class Builder(context: Context) {
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        // No ad is ever shown, so the UI elements, SDK settings and ad events have nothing to act
        // on; the setters only keep the call chain.
        fun setAdUiElements(adUiElements: Set<UiElement>): Builder = this

        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings): Builder = this

        fun setAdEventListener(adEventListener: AdEvent.AdEventListener): Builder = this

        fun setAdErrorListener(adErrorListener: AdErrorEvent.AdErrorListener): Builder {
            this.adErrorListener = adErrorListener
            return this
        }

        fun build(): ImaAdsLoader = ImaAdsLoader(adErrorListener)
    }

    private var player: Player? = null

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        player = null
    }

    /**
     * Ignored here; the real loader keeps these types.
     */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener
    ) {
        // An ad playback state with no ad groups lets the media source go on with the content.
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        val error = AdError(
            AdError.AdErrorType.LOAD,
            AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
            "Ads are not available (IMA stand-in)"
        )
        adErrorListener?.onAdError(object : AdErrorEvent {
            override fun getError(): AdError = error
            override fun getUserRequestContext(): Any? = null
        })
        eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(error), adTagDataSpec)
    }

    /**
     * Empty here; the real loader removes this source's listener from its ad tag loader.
     */
    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException
    ) {}
}
