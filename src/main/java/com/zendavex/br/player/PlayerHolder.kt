package com.zendavex.br.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.zendavex.br.inject.DnsProtectionEngine
import com.zendavex.br.inject.LiveMediaItems
import com.zendavex.br.inject.LivePlaybackTrace
import com.zendavex.br.inject.PlayerLowMemTuning
import com.zendavex.br.inject.StreamHttpFactory
import com.zendavex.br.inject.VodCatalogController
import com.zendavex.br.player.liveadaptive.LiveAdaptiveStreamingEngine
import com.zendavex.br.player.liveadaptive.LiveDeviceProfiles

/**
 * Player único com o engine Live/Adaptive.
 * O listener usa o wrapper CompatPlayerListener.
 */
class PlayerHolder(private val context: Context) {

    var player: ExoPlayer? = null
        private set

    private var liveEngine: LiveAdaptiveStreamingEngine? = null

    var onBufferingChanged: ((Boolean) -> Unit)? = null
    private var bandwidthMeter: DefaultBandwidthMeter? = null /* injetado no player e no engine */
    private var trackSelector: DefaultTrackSelector? = null

    private val listener: CompatPlayerListener = object : CompatPlayerListener() {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Every state other than BUFFERING, including IDLE and ENDED, reports false.
            val buffering = playbackState == Player.STATE_BUFFERING
            onBufferingChanged?.invoke(buffering)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Recovery is left to the engine; without one, errors are only surfaced by the player.
            liveEngine?.tryRecover(error)
        }
    }

    fun attach(playerView: PlayerView) {
        /* cria o player sob demanda e anexa na view. */
        playerView.player = obtainPlayer()
    }

    fun playUrl(url: String) {
        val source = DnsProtectionEngine.protectUrl(context, url)

        // Atualiza os headers do stream a cada troca de URL
        StreamHttpFactory.refreshStreamHeaders()

        val p = obtainPlayer()
        p.volume = 1f
        p.playWhenReady = true

        val item = LiveMediaItems.fromUrl(source) as MediaItem

        // Troca o stream sem recriar o player.
        if (p.mediaItemCount > 0) {
            // Em Replay/VOD usamos setMediaItem (limpa a playlist) para não misturar live+replay.
            if (VodCatalogController.isPlaybackActive()) {
                p.stop()
                p.setMediaItem(item)
            } else {
                p.replaceMediaItem(0, item)
            }
        } else {
            p.stop()
            p.setMediaItem(item)
        }

        LivePlaybackTrace.onMediaItemSet()
        p.prepare()

        // Em Replay/VOD não usamos o engine Live
        if (VodCatalogController.isPlaybackActive()) {
            // The engine runs only for live; if it is not built yet, neither call does anything.
            liveEngine?.stop()
        } else {
            liveEngine?.start()
        }
    }

    /** Pausa sem soltar o item (PlaybackHardStop, por reflexão). */
    fun pause() { player?.pause() }

    /** Retoma o item atual (LivePlaybackHelper.restoreAudio, por reflexão). */
    fun resume() { player?.play() }

    fun estimatedMbpsOrNull(): Double? = liveEngine?.estimatedMbpsOrNull()

    fun release() {
        // The engine stops before the player it is attached to is released.
        liveEngine?.stop()
        liveEngine = null

        // The listener is removed before stop(), so the resulting IDLE state reaches neither
        // onBufferingChanged nor the engine's recovery.
        player?.let { p ->
            p.removeListener(listener)
            p.playWhenReady = false
            p.stop()
        }

        player?.release()
        player = null
        trackSelector = null
        bandwidthMeter = null
    }

    private fun obtainPlayer(): ExoPlayer {
        // Only one player exists until release(); later calls reuse it with its original profile,
        // buffers and listener.
        player?.let { return it }

        val profile = LiveDeviceProfiles.get(context)

        val ts = DefaultTrackSelector(context).also { trackSelector = it }
        val meter = DefaultBandwidthMeter.Builder(context).build().also { bandwidthMeter = it }

        // Buffers adaptativos por aparelho (Live). Ajusta sozinho low-end vs high-end.
        val lc = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                profile.playerMinBufferMs,
                profile.playerMaxBufferMs,
                profile.playerBufferForPlaybackMs,
                profile.playerBufferForPlaybackAfterRebufferMs
            )
            .also { PlayerLowMemTuning.tuneLoadControl(it) }
            .build()

        // Número mínimo de novas tentativas ao falhar um carregamento.
        // Backoff continua sendo do próprio ExoPlayer (ele espera entre tentativas).
        val policy = DefaultLoadErrorHandlingPolicy(/*minimumLoadableRetryCount*/ LIVE_MIN_RETRY_COUNT)

        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context, StreamHttpFactory.createHttpFactory(context) as DataSource.Factory)
        ).setLoadErrorHandlingPolicy(policy)

        val exo = ExoPlayer.Builder(context)
            .also { PlayerLowMemTuning.tunePlayerBuilder(it, context) }
            .setTrackSelector(ts)
            .setLoadControl(lc)
            .setBandwidthMeter(meter)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        player = exo
        // Both profiles use a nonzero start buffer (1000 or 800 ms), so this is true; playUrl sets
        // it to true anyway.
        exo.playWhenReady = profile.playerBufferForPlaybackMs != 0

        // Limita a altura do vídeo quando o perfil do aparelho define um teto.
        val maxHeight = profile.playerMaxVideoHeight
        if (maxHeight != null) {
            exo.trackSelectionParameters = exo.trackSelectionParameters
                .buildUpon()
                .setMaxVideoSize(Int.MAX_VALUE, maxHeight)
                .build()
        }
        exo.addListener(listener)

        val engine = LiveAdaptiveStreamingEngine(
            context = context,
            bandwidthMeter = meter
        )
        engine.attach(exo)
        liveEngine = engine

        return exo
    }

    private companion object {
        /**
         * At least six retries per failed load before the error reaches onPlayerError.
         */
        const val LIVE_MIN_RETRY_COUNT = 6
    }
}
