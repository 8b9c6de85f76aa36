/*
 * Wraps an ExoPlayer instance that plays one URL on a given SurfaceHolder. It picks a media source
 * factory from the URL's inferred content type (DASH, SmoothStreaming, HLS, RTSP, or progressive
 * with a UDP special case) and adds DRM settings to the media item when DRM data was supplied.
 * Each play() call builds a fresh track selector, load control, renderers factory and player.
 * release() drops them, and replay() chains the two using the last stored URI. All HTTP loads
 * share one data source factory made in init. Its data sources can rewrite ticket paths in request
 * URIs and, on HTTP 403, call the forbidden callback and wait on a shared lock before retrying.
 */
package tv.evtaro.android

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.SurfaceHolder
import android.widget.Toast

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.UdpDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.common.base.Predicate

import tv.evtaro.client.android.R

/**
 * surfaceHolder is a var, but the surface callback is registered only on the holder passed at
 * construction; play() attaches whichever holder the property holds at that moment.
 */
class PlayerWrapper(
    val context: Context,
    var surfaceHolder: SurfaceHolder,
    val listener: Player.Listener,
    private val drmData: DrmData?
) {
    companion object {
        val TAG: String = PlayerWrapper::class.simpleName!!
        /**
         * Used as both minimum and maximum buffer duration for UDP streams, so the loader aims at
         * a fixed 10 s buffer there.
         */
        const val PLAYER_BUFFER_MS = 10_000
    }


    /**
     * Null whenever nothing is playing; every getter below falls back to null, zero or -1 in that
     * case.
     */
    var player: SimpleExoPlayer? = null
        private set
    /**
     * Last URI given to play(); release() keeps it so replay() can rebuild the player for the same
     * stream.
     */
    private var url: Uri? = null
    /**
     * Read by each CustomHttpDataSource on every open(), so changing it affects requests already
     * in flight on later opens. It gates both ticket-path rewriting and 403 handling.
     */
    private var updateTicket = false
    private var trackSelector: DefaultTrackSelector? = null
    private var httpForbiddenCallback: HttpForbiddenCallback? = null
    /**
     * Assigned once in init and shared by every player built afterwards for DASH, SmoothStreaming,
     * HLS and non-UDP progressive sources.
     */
    private val dataSourceFactory: DataSource.Factory
    /**
     * Only added to players built by later play() calls; setting it while a player exists does not
     * attach it to that player.
     */
    private var subtitleListener: Player.Listener? = null

    init {
        // Attaches video output only while the surface exists, so the player stops rendering when
        // the surface is destroyed; with no player, both calls do nothing.
        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player?.setVideoSurfaceHolder(null)
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                player?.setVideoSurfaceHolder(holder)
            }
        })
        val userAgent = Utils.makeUserAgent()
        val dataSource = CustomHttpDataSourceFactory(userAgent)
        // DefaultDataSourceFactory sends http(s) URIs to the custom HTTP factory and handles other
        // schemes, such as file or content URIs, with its built-in sources.
        dataSourceFactory = DefaultDataSourceFactory(context, dataSource)
    }

    fun replay() {
        // Releasing first frees the old player before play() builds a new one for the stored URI.
        release()
        play(url.toString())
    }

    fun play(urlString: String?) {
        // A null URL returns at once and leaves any existing player untouched.
        if (urlString == null) return
        Log.d(TAG, "Play $urlString")
        val uri = Uri.parse(urlString)
        url = uri
        // Text tracks flagged default, forced or autoselect are excluded from automatic selection,
        // so subtitles stay off until a track is chosen explicitly.
        trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
        trackSelector!!.setParameters(
            trackSelector!!
                .buildUponParameters()
                .setDisabledTextTrackSelectionFlags(
                    C.SELECTION_FLAG_DEFAULT or
                            C.SELECTION_FLAG_FORCED or
                            C.SELECTION_FLAG_AUTOSELECT
                )
                .build()
        )
        val loadControl = DefaultLoadControl.Builder()
        // Only UDP progressive streams get custom buffering; playback starts after 1 s is buffered
        // and resumes after a stall once 5 s is buffered, with min and max both 10 s. Every other
        // stream keeps the library defaults.
        if (Util.inferContentType(uri) == C.TYPE_OTHER &&
            uri.scheme == "udp"
        ) {
            loadControl.setBufferDurationsMs(
                PLAYER_BUFFER_MS,
                PLAYER_BUFFER_MS,
                1_000,
                5_000
            )
        }
        // PREFER places extension decoders ahead of the platform ones; ON keeps them available but
        // after platform decoders.
        val extensionRendererMode =
            if (Utils.isVideostrong()) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON

        val renderersFactory = DefaultRenderersFactory(context)
        renderersFactory.setExtensionRendererMode(extensionRendererMode)
        val eventLogger = EventLogger(trackSelector, TAG)
        // Listeners are added before prepare() so they receive the first state changes.
        // playWhenReady makes playback start as soon as the player reaches READY.
        player = SimpleExoPlayer
            .Builder(context, renderersFactory)
            .setMediaSourceFactory(makeMediaSourceFactory(uri))
            .setTrackSelector(trackSelector!!)
            .setLoadControl(loadControl.build())
            .build()
            .also { player ->
                player.addListener(listener)

                subtitleListener?.let {
                    player.addListener(it)
                }

                player.addAnalyticsListener(eventLogger)
                player.setVideoSurfaceHolder(surfaceHolder)
                player.playWhenReady = true
                player.addMediaItem(buildMediaItem(uri))
                player.prepare()
            }

    }

    fun setUpdateTicket(needSetUpdateTicket: Boolean) {
        updateTicket = needSetUpdateTicket
    }

    fun setHttpForbiddenCallback(httpForbiddenCallback: HttpForbiddenCallback?) {
        this.httpForbiddenCallback = httpForbiddenCallback
    }

    private fun makeMediaSourceFactory(uri: Uri): MediaSourceFactory {
        return when (val type = Util.inferContentType(uri)) {
            C.TYPE_DASH -> makeDashMediaSourceFactory()
            C.TYPE_SS -> makeSsMediaSourceFactory()
            C.TYPE_HLS -> makeHlsMediaSourceFactory()
            C.TYPE_OTHER -> {
                // A URI without a scheme throws NullPointerException here, before any player is
                // built.
                val scheme = uri.scheme!!
                makeProgressiveMediaSourceFactory(scheme)
            }
            C.TYPE_RTSP -> RtspMediaSource.Factory()
            else -> throw IllegalStateException("Unsupported type: $type")
        }.let {
            // HLS keeps the policy set in makeHlsMediaSourceFactory().
            if (it is HlsMediaSource.Factory) it
            else it.setLoadErrorHandlingPolicy(InfinityLoadErrorHandlingPolicy())
        }
    }

    /**
     * FilteringManifestParser with null stream keys returns each parsed manifest unfiltered.
     */
    private fun makeDashMediaSourceFactory(): DashMediaSource.Factory {
        return DashMediaSource.Factory(
            dataSourceFactory
        )
            .setManifestParser(
                FilteringManifestParser(DashManifestParser(), null)
            )
    }

    /**
     * FLAG_ALLOW_NON_IDR_KEYFRAMES lets the TS reader treat non-IDR I-frames as sync points; false
     * keeps CEA-608 captions hidden unless the playlist declares them.
     */
    private fun makeHlsMediaSourceFactory(): HlsMediaSource.Factory {
        return HlsMediaSource.Factory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(
                CustomLoadErrorHandlingPolicy()
            )
            .setExtractorFactory(
                DefaultHlsExtractorFactory(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                    false
                )
            )
    }

    private fun makeSsMediaSourceFactory(): SsMediaSource.Factory {
        return SsMediaSource.Factory(dataSourceFactory)
            .setManifestParser(
                FilteringManifestParser(SsManifestParser(), null)
            )
    }

    /**
     * Each UDP source is a new UdpDataSource, so UDP reads bypass the HTTP data sources and their
     * ticket handling. Every other scheme uses the shared factory.
     */
    private fun makeProgressiveMediaSourceFactory(scheme: String): ProgressiveMediaSource.Factory {
        val factory = when (scheme) {
            "udp" -> DataSource.Factory { UdpDataSource() }
            else -> dataSourceFactory
        }
        return ProgressiveMediaSource.Factory(factory, DefaultExtractorsFactory().also {
            it.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
        })
    }


    private fun buildMediaItem(uri: Uri): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(uri)

        // Without DRM data the item carries only the URI.
        if (drmData != null) setupDrm(mediaItemBuilder)
        return mediaItemBuilder.build()
    }

    private fun setupDrm(mediaItemBuilder: MediaItem.Builder) {
        // Throws if called without DRM data; buildMediaItem checks this first.
        requireNotNull(drmData)
        val drmSchemeUuid = Util.getDrmUuid(drmData.drm_scheme)
        var drmErrorString: Int? = null
        if (drmSchemeUuid == null) {
            drmErrorString = R.string.error_drm_unsupported_scheme
        }
        // Checked after the scheme, so below API 19 the not-supported message replaces an
        // unsupported-scheme message.
        if (Util.SDK_INT < 19) {
            drmErrorString = R.string.error_drm_not_supported
        }
        // On either error the DRM fields are skipped, but the item is still built and played
        // without them.
        if (drmErrorString != null) {
            Toast.makeText(context, drmErrorString, Toast.LENGTH_SHORT).show()
            Log.e(TAG, "Failed to setup DRM '${context.getString(drmErrorString)}'")
        } else {
            mediaItemBuilder.setDrmUuid(drmSchemeUuid)
                .setDrmLicenseUri(drmData.drm_license_url)
                .setDrmMultiSession(drmData.drm_multi_session != 0)
                .setDrmLicenseRequestHeaders(drmData.drm_key_request_properties)
            Log.i(TAG, "DRM parameters set: $drmData")
        }
    }

    fun setSubtitleListener(listener: Player.Listener?) {
        subtitleListener = listener
    }

    /**
     * Does nothing while no player exists.
     */
    fun setSelectedTrack(track: Track) {
        player?.let {
            it.select(track)
        }
    }

    fun getSelectedTrack(type: Track.Type): Track? {
        return player?.let {
            it.getSelectedTrack(type)
        }
    }

    /**
     * Passes a localized label to the player's track listing: the subtitles-off string for text,
     * the automatic-size string for every other type.
     */
    fun getTracks(type: Track.Type): List<Track>? {
        return player?.let {
            player?.getTracks(
                type,
                context.resources.getString(
                    if (type == Track.Type.TEXT)
                        R.string.player_subtitles_off
                    else
                        R.string.player_menu_video_size_auto
                )
            )
        }
    }

    /**
     * 0 while no player exists or no video format is known yet; the two getters below follow the
     * same rule.
     */
    fun getWidth():Int {
        return player?.videoFormat?.width ?: 0
    }

    fun getHeight(): Int {
        return player?.videoFormat?.height ?: 0
    }

    fun getPixelWidthHeightRatio(): Float {
        return  player?.videoFormat?.pixelWidthHeightRatio ?: 0f
    }

    /**
     * Video formats get a resolution such as "1920x1080". Audio, Matroska and text formats get
     * their language code. Anything else, including a null MIME type, gets "unknown".
     */
    private fun buildTrackName(format: Format): String {
        return when {
            MimeTypes.isVideo(format.sampleMimeType) -> {
                buildResolutionString(format)
            }
            MimeTypes.isAudio(format.sampleMimeType) -> {
                buildLanguageString(format)
            }
            MimeTypes.isMatroska(format.sampleMimeType) -> {
                buildLanguageString(format)
            }
            MimeTypes.isText(format.sampleMimeType) -> {
                buildLanguageString(format)
            }
            else -> "unknown"
        }
    }

    /**
     * Clearing player and trackSelector makes the getters return their fallbacks and forces the
     * next play() to build everything anew; url survives for replay().
     */
    fun release() {
        player?.let {
            it.release()
            player = null
            trackSelector = null
        }
    }

    /**
     * Either dimension missing gives "", e.g. width 1280 with height NO_VALUE.
     */
    private fun buildResolutionString(format: Format): String {
        return if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE)
            ""
        else
            "${format.width}x${format.height}"
    }

    /**
     * Null, blank and undetermined ("und") languages all give "".
     */
    private fun buildLanguageString(format: Format): String {
        return (if (!format.language.isNullOrBlank() && format.language != C.LANGUAGE_UNDETERMINED)
            format.language!!
        else "")
    }

    /**
     * Maps Player state constants to names for logging; any other value, including -1 from
     * getPlaybackState(), gives "STATE_UNKNOWN".
     */
    fun getPlayerState(state: Int): String {
        return when (state) {
            Player.STATE_BUFFERING -> {
                "STATE_BUFFERING"
            }
            Player.STATE_ENDED -> {
                "STATE_ENDED"
            }
            Player.STATE_IDLE -> {
                "STATE_IDLE"
            }
            Player.STATE_READY -> {
                "STATE_READY"
            }
            else -> {
                "STATE_UNKNOWN"
            }
        }
    }
    /**
     * -1 when no player exists, a value outside the Player state constants.
     */
    fun getPlaybackState(): Int {
        return  player?.playbackState ?: -1
    }

    /**
     * Inner class so open() reads the wrapper's current updateTicket and httpForbiddenCallback on
     * each call.
     */
    inner class CustomHttpDataSource constructor(
        userAgent: String,
        contentTypePredicate: Predicate<String>?,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
        allowCrossProtocolRedirects: Boolean,
        defaultRequestProperties: HttpDataSource.RequestProperties
    ) : DefaultHttpDataSource(
        userAgent,
        connectTimeoutMillis,
        readTimeoutMillis,
        allowCrossProtocolRedirects,
        defaultRequestProperties
    ) {
        /**
         * Time of the last 403 this instance handled; 0 means none yet.
         */
        var lastForbiddenErrorTimestamp: Long = 0
        val TAG: String = CustomHttpDataSource::class.simpleName!!

        /**
         * The factory always passes null here, so no content types are filtered.
         */
        init {
            setContentTypePredicate(contentTypePredicate)
        }

        override fun open(dataSpec: DataSpec): Long {
            Log.i(TAG, "open()  dataSpec.uri=${dataSpec.uri}")

            var spec = dataSpec

            // Captures any failure from the URI rewrite or from super.open() so the 403 case can
            // be told apart below.
            val result = runCatching {

                if (updateTicket &&
                    AbstractTvPlayer.instance != null
                    && AbstractTvPlayer.instance.newTicketPath != null
                ) {
                    // Point requests for the original and previous ticket paths at the current one
                    val originalTicketPath = AbstractTvPlayer.instance.originalTicketPath
                    val newTicketPath = AbstractTvPlayer.instance.newTicketPath
                    var newUri = spec.uri.toString()
                    // Literal, case-sensitive replacement of every occurrence, e.g.
                    // "/live/abc/seg.ts" with original "abc" and new "xyz" becomes
                    // "/live/xyz/seg.ts".
                    newUri = newUri.replace(originalTicketPath, newTicketPath, false)
                    for (previousTicketPath in AbstractTvPlayer.instance.previousTicketPathArray) {
                        newUri = newUri.replace(
                            previousTicketPath,
                            AbstractTvPlayer.instance.newTicketPath,
                            false
                        )
                    }
                    spec = spec.withUri(Uri.parse(newUri))
                }

                super.open(spec)
            }

            return if (result.isFailure) {
                val error = result.exceptionOrNull()!!
                Log.e(TAG, "open() $error dataSpec.uri=${spec.uri}")
                if (error is HttpDataSource.InvalidResponseCodeException) {
                    // Only a 403 with a callback set and ticket updates on starts a refresh; every
                    // other failure is rethrown unchanged.
                    if (error.responseCode == 403 && httpForbiddenCallback != null
                        && updateTicket
                    ) {
                        // Ask for a new ticket at most once per 5 seconds, then wait for it and retry
                        synchronized(AbstractTvPlayer.instance.SYNC_OBJECT) {
                            val now = System.currentTimeMillis()
                            // The stamp moves even when rethrowing. For 403s at 0, 3000 and 7000
                            // ms, the first refreshes, while the second and third each fall within
                            // 5000 ms of the previous stamp and rethrow.
                            if(lastForbiddenErrorTimestamp != 0L && now - lastForbiddenErrorTimestamp < 5_000L) {
                                lastForbiddenErrorTimestamp = now
                                throw error
                            }
                            lastForbiddenErrorTimestamp = now
                        }
                        // Called inside the lock, so the handler's notify cannot come before
                        // the wait; the retry runs after the lock is released.
                        synchronized(AbstractTvPlayer.instance.SYNC_OBJECT) {
                            httpForbiddenCallback?.handle()
                            (AbstractTvPlayer.instance.SYNC_OBJECT as Object).wait()
                        }
                        // Retries with the already rewritten spec; open() rewrites again against
                        // the ticket path current at that time, and a new 403 passes through the
                        // same window check.
                        open(spec)
                    } else {
                        throw error
                    }
                } else {
                    throw error
                }
            } else {
                // Byte count reported by super.open().
                result.getOrThrow()
            }

        }

        /**
         * Logs and rethrows the same exception, so loaders see read failures unchanged.
         */
        @Throws(HttpDataSource.HttpDataSourceException::class)
        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            try {
                return super.read(buffer, offset, readLength)
            } catch (e: HttpDataSource.HttpDataSourceException) {
                Log.d(TAG, "read() ${e.message}", e)
                throw e
            }
        }

        /**
         * Same as read(), but logged at error level.
         */
        @Throws(HttpDataSource.HttpDataSourceException::class)
        override fun close() {
            try {
                super.close()
            } catch (e: HttpDataSource.HttpDataSourceException) {
                Log.e(TAG, "close() ${e.message}", e)
                throw e
            }
        }

    }

    /**
     * Defaults: no transfer listener, library timeouts and no cross-protocol redirects; init
     * passes only the user agent.
     */
    inner class CustomHttpDataSourceFactory(
        private val userAgent: String,
        private val listener: TransferListener? = null,
        private val connectTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
        private val readTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
        private val allowCrossProtocolRedirects: Boolean = false
    ) : HttpDataSource.BaseFactory() {

        /**
         * Each new source gets the factory's default request properties and, when given, the
         * transfer listener.
         */
        override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): CustomHttpDataSource {
            return CustomHttpDataSource(
                userAgent, null, connectTimeoutMillis,
                readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties
            ).apply {
                listener?.let { addTransferListener(it) }
            }
        }
    }

    /**
     * handle() runs on the loading thread while it holds the shared lock object; that thread then
     * waits on the object, so whatever refreshes the ticket must notify it or the load stays
     * blocked.
     */
    interface HttpForbiddenCallback {
        fun handle()
    }

}
