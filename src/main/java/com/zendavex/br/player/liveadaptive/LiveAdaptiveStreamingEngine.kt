/*
 * Watches an ExoPlayer's live playback, grades its health, caps the video resolution and bitrate
 * the player may choose, and retries after network errors. attach binds the player and a Handler
 * on its application looper, and start launches a monitor loop that runs every two seconds until
 * stop. Each tick, evaluate reads the buffer, the bandwidth meter and the system's network state,
 * and classify turns them into a tier. Tier changes go through adaptAbr or raiseAbrGently, which
 * set maxAllowedHeightPx and then call applyAbrCap to write track selection parameters. tryRecover
 * schedules a delayed re-prepare, and the listener's READY handling clears the retry state
 * afterward.
 */
package com.zendavex.br.player.liveadaptive

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.zendavex.br.inject.DnsProtectionEngine
import com.zendavex.br.inject.LiveRecoverHelper
import com.zendavex.br.player.CompatPlayerListener

import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * When isManualVideoOverride returns true, adaptAbr, raiseAbrGently and applyAbrCap leave track
 * selection untouched, and tryRecover skips lowering the cap.
 */
@OptIn(UnstableApi::class)
class LiveAdaptiveStreamingEngine(
    context: Context,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val isManualVideoOverride: () -> Boolean = { false },
) {
    // Declared from healthiest to worst. classify picks one tier per tick, and adaptAbr maps each
    // tier to a height cap.
    private enum class HealthTier { GOOD, FAIR, POOR, CRITICAL }

    private val appContext = context.applicationContext
    // May be null. Then readNetworkDownstreamKbps reports -1 and isNetworkValidated reports true.
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // Snapshot único a cada inicialização da engine; estático durante toda a sessão.
    private val profile = LiveDeviceProfiles.get(appContext)
    // Null means the profile sets no hardware limit. adaptAbr and raiseAbrGently then fall back to
    // fixed heights.
    private val deviceHeightCap: Int? = profile.playerMaxVideoHeight

    // Set by attach and cleared by stop. Every reader copies it to a local and checks for null
    // first.
    private var player: ExoPlayer? = null
    private var mainHandler: Handler? = null

    // running gates the monitor loop. recovering lets only one delayed reconnect be pending and is
    // cleared on READY.
    private val running = AtomicBoolean(false)
    private val recovering = AtomicBoolean(false)

    // Counts reconnects since the last READY. tryRecover stops accepting errors once this reaches
    // 4.
    private val reconnectAttempts = AtomicInteger(0)
    // Counts buffering spells of at least STALL_THRESHOLD_MS. evaluate zeroes it once 45 s pass
    // without a new stall.
    private val rebufferCountWindow = AtomicInteger(0)
    // Moving average of the meter estimate, weighted 70% old and 30% new. estimatedMbpsOrNull and
    // evaluate both update it, applyAbrCap reads it, and stop resets it.
    private val smoothedBitrateBps = AtomicLong(0L)

    // -1 means no buffering spell is in progress.
    private var bufferingSinceElapsedMs: Long = -1L
    // Updated only on the transition to READY, so raising quality waits 20 s after the latest
    // READY.
    private var lastStableElapsedMs: Long = SystemClock.elapsedRealtime()
    private var lastAdaptElapsedMs: Long = 0L
    private var lastStallElapsedMs: Long = 0L
    private var resumePositionOnRecoverMs: Long = 0L

    // Máxima altura de stream permitida nesta sessão. Começa no teto de
    // hardware (profile), é reduzida após uma falha de reconexão
    // (tryRecover) e ajustada conforme o nível de saúde da reprodução
    // (adaptAbr/raiseAbrGently).
    private var maxAllowedHeightPx: Int? = deviceHeightCap

    private var currentTier: HealthTier = HealthTier.GOOD
    private var hasMultiVariantVideo: Boolean = false

    // Re-posts itself after each tick. Once stop clears running or the handler, the next run
    // returns without rescheduling.
    private val monitorRunnable = object : Runnable {
        override fun run() {
            val exo = player
            val h = mainHandler
            if (!running.get() || exo == null || h == null) return
            evaluate(exo)
            h.postDelayed(this, MONITOR_INTERVAL_MS)
        }
    }

    private val playerListener = object : CompatPlayerListener() {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val now = SystemClock.elapsedRealtime()
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Later BUFFERING events keep the first start time, so the whole spell is
                    // measured.
                    if (bufferingSinceElapsedMs < 0L) bufferingSinceElapsedMs = now
                }
                Player.STATE_READY -> {
                    if (bufferingSinceElapsedMs >= 0L) {
                        val bufferingFor = now - bufferingSinceElapsedMs
                        // For example, a 1,500 ms spell counts as a stall, while a 1,000 ms spell
                        // only resets the timer.
                        if (bufferingFor >= STALL_THRESHOLD_MS) {
                            rebufferCountWindow.incrementAndGet()
                            lastStallElapsedMs = now
                        }
                        bufferingSinceElapsedMs = -1L
                    }
                    // Reaching READY is treated as a successful recovery, which restores the full
                    // reconnect budget.
                    reconnectAttempts.set(0)
                    recovering.set(false)
                    lastStableElapsedMs = now
                    // Tracks may only be known once the player is ready, so the multi-variant flag
                    // is rechecked here.
                    refreshVariantDetection()
                }
                Player.STATE_IDLE,
                Player.STATE_ENDED -> {
                    bufferingSinceElapsedMs = -1L
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            refreshVariantDetection()
        }
    }

    // Must be called before start. Binding the handler to the player's looper keeps the monitor,
    // the reconnects and the listener on one thread.
    fun attach(player: ExoPlayer) {
        this.player = player
        mainHandler = Handler(player.applicationLooper)
        player.addListener(playerListener)
    }

    fun start() {
        // Without attach there is no handler, so start does nothing.
        val h = mainHandler ?: return
        // On the first start the cap returns to the hardware ceiling. A repeated start while
        // running resets the counters and tier but keeps the current height cap.
        if (running.compareAndSet(false, true)) {
            recovering.set(false)
            reconnectAttempts.set(0)
            rebufferCountWindow.set(0)
            currentTier = HealthTier.GOOD
            maxAllowedHeightPx = deviceHeightCap
            lastAdaptElapsedMs = SystemClock.elapsedRealtime()
            // Reseta o cap de ABR para o teto de hardware deste aparelho
            // antes de aplicar, para que um cap reduzido de uma sessão
            // anterior não grude nesta.
            applyAbrCap()
            // Removing pending callbacks before posting keeps only one monitor loop alive.
            h.removeCallbacks(monitorRunnable)
            h.post(monitorRunnable)
            return
        }
        recovering.set(false)
        reconnectAttempts.set(0)
        rebufferCountWindow.set(0)
        currentTier = HealthTier.GOOD
        lastAdaptElapsedMs = SystemClock.elapsedRealtime()
        h.removeCallbacks(monitorRunnable)
        h.post(monitorRunnable)
    }

    // Detaches the player. A later start needs attach again, because the handler is cleared.
    fun stop() {
        running.set(false)
        recovering.set(false)
        mainHandler?.removeCallbacks(monitorRunnable)
        player?.removeListener(playerListener)
        player = null
        mainHandler = null
        smoothedBitrateBps.set(0L)
    }

    // Example: a previous average of 4,000,000 and a raw estimate of 2,000,000 give (28,000,000 +
    // 6,000,000) / 10 = 3,400,000, reported as 3.4. Calling this also updates the average that
    // applyAbrCap uses. Values below 0.1 Mbps return null, and values are capped at 999.9.
    fun estimatedMbpsOrNull(): Double? {
        val raw = bandwidthMeter.bitrateEstimate
        if (raw <= 0L) return null
        val prev = smoothedBitrateBps.get()
        val smooth = if (prev <= 0L) raw else ((prev * 7L) + (raw * 3L)) / 10L
        smoothedBitrateBps.set(smooth)
        val mbps = smooth / 1_000_000.0
        if (mbps < 0.1) return null
        return mbps.coerceAtMost(999.9)
    }

    /**
     * Tenta recuperar playback após erro (DNS/conexão/socket).
     */
    fun tryRecover(error: PlaybackException): Boolean {
        // Returns false when the error is not handled here. Returns true when a reconnect is
        // scheduled or already pending.
        val exo = player ?: return false
        val ui = mainHandler ?: return false
        if (!isRecoverable(error)) return false
        if (reconnectAttempts.get() >= 4) return false
        // A second error while a reconnect is pending is absorbed without scheduling another one.
        if (!recovering.compareAndSet(false, true)) return true

        val attempt = reconnectAttempts.incrementAndGet()
        resumePositionOnRecoverMs = exo.currentPosition.coerceAtLeast(0L)

        // Após uma falha real de conexão/stream, reduz conservadoramente o
        // teto permitido — a variante que falhou provavelmente não é
        // sustentável agora.
        if (hasMultiVariantVideo && !isManualVideoOverride()) {
            // For example, a cap of 1080 or null becomes 480, while a cap of 360 stays at 360.
            val newCap = minOf(maxAllowedHeightPx ?: Int.MAX_VALUE, 480)
            maxAllowedHeightPx = newCap
            applyAbrCap()
        }

        // The delay grows linearly: 900, 1,800, 2,700 and 3,600 ms for attempts one to four.
        val delayMs = RECONNECT_BASE_DELAY_MS * attempt
        ui.postDelayed({
            val p = player
            if (!running.get() || p == null) {
                recovering.set(false)
                return@postDelayed
            }
            // A READY that arrives during the delay clears the flag, and then the reconnect is
            // skipped.
            if (!recovering.get()) return@postDelayed
            runCatching {
                DnsProtectionEngine.invalidateStickyResolution()
                LiveRecoverHelper.rebindProtectedMedia(appContext, p)
                // Live items are only re-prepared. Other items seek back to the position saved
                // before the delay.
                if (!p.isCurrentMediaItemLive) {
                    p.seekTo(resumePositionOnRecoverMs)
                }
                p.prepare()
                p.playWhenReady = true
            }.onFailure {
                recovering.set(false)
            }
        }, delayMs)
        return true
    }

    fun isRecovering(): Boolean = recovering.get()

    private fun evaluate(exo: ExoPlayer) {
        val now = SystemClock.elapsedRealtime()
        // The rebuffer count only covers stalls within the last 45 s.
        if (now - lastStallElapsedMs > REBUFFER_WINDOW_MS) {
            rebufferCountWindow.set(0)
        }

        val bufferedMs = exo.totalBufferedDuration.coerceAtLeast(0L)
        val raw = bandwidthMeter.bitrateEstimate
        if (raw > 0L) {
            val prev = smoothedBitrateBps.get()
            smoothedBitrateBps.set(if (prev <= 0L) raw else ((prev * 7L) + (raw * 3L)) / 10L)
        }
        val networkKbps = readNetworkDownstreamKbps()
        val isBuffering = exo.playbackState == Player.STATE_BUFFERING
        val bufferingFor = if (bufferingSinceElapsedMs >= 0L) now - bufferingSinceElapsedMs else 0L

        // Uses the raw meter estimate rather than the smoothed one, while the network link
        // estimate takes priority inside classify.
        val next = classify(
            estimateBps = raw,
            networkDownstreamKbps = networkKbps,
            bufferedMs = bufferedMs,
            bufferingForMs = bufferingFor,
            isBuffering = isBuffering,
            rebufferWindow = rebufferCountWindow.get(),
            networkValidated = isNetworkValidated(),
        )

        // A new tier is applied at most once per 8 s cooldown. Otherwise a steady GOOD state can
        // raise the cap by one step, with the same cooldown between raises.
        if (next != currentTier && now - lastAdaptElapsedMs >= ADAPT_COOLDOWN_MS) {
            currentTier = next
            lastAdaptElapsedMs = now
            adaptAbr(next)
        } else if (next == HealthTier.GOOD && now - lastStableElapsedMs >= RECOVERY_RAISE_MS && now - lastAdaptElapsedMs >= ADAPT_COOLDOWN_MS) {
            lastAdaptElapsedMs = now
            raiseAbrGently()
        }

        // Runs on every tick, whether or not the tier changed.
        LiveRecoverHelper.onMonitorTick(this, exo)
    }

    private fun classify(
        estimateBps: Long,
        networkDownstreamKbps: Int,
        bufferedMs: Long,
        bufferingForMs: Long,
        isBuffering: Boolean,
        rebufferWindow: Int,
        networkValidated: Boolean,
    ): HealthTier {
        // The first matching rule wins, so checks run from worst to best. Example: 1,500 kbps, a
        // 10 s buffer and no stalls give FAIR.
        if (!networkValidated) return HealthTier.CRITICAL
        if (bufferingForMs >= LONG_STALL_MS || rebufferWindow >= 3) return HealthTier.CRITICAL
        if (isBuffering && bufferingForMs >= STALL_THRESHOLD_MS) return HealthTier.POOR
        if (rebufferWindow >= 2 || bufferedMs < 2_500L) return HealthTier.POOR

        // The system's link estimate takes priority over the meter, whose bits per second are
        // converted to kbps. A value of -1 skips the bandwidth bands and leaves the buffer size to
        // decide.
        val netKbps = when {
            networkDownstreamKbps > 0 -> networkDownstreamKbps
            estimateBps > 0L -> (estimateBps / 1_000L).toInt()
            else -> -1
        }
        if (netKbps in 0..799) return HealthTier.POOR
        if (netKbps in 800..1_999) return HealthTier.FAIR
        if (bufferedMs < 6_000L) return HealthTier.FAIR
        return HealthTier.GOOD
    }

    /** Degrade o cap de altura apenas quando stream múltiplo; GOOD restaura o teto do hardware. */
    private fun adaptAbr(tier: HealthTier) {
        // Example with a device cap of 720: FAIR gives 720, POOR gives 540, CRITICAL gives 360,
        // and GOOD restores 720. With no device cap, GOOD leaves the height uncapped.
        if (!hasMultiVariantVideo || isManualVideoOverride()) return
        val newCap: Int? = when (tier) {
            HealthTier.GOOD -> deviceHeightCap
            HealthTier.FAIR -> minOf(deviceHeightCap ?: 1080, 720)
            HealthTier.POOR -> minOf(deviceHeightCap ?: 720, 540)
            HealthTier.CRITICAL -> minOf(deviceHeightCap ?: 540, 360)
        }
        if (newCap != maxAllowedHeightPx) {
            maxAllowedHeightPx = newCap
            applyAbrCap()
        }
    }

    /**
     * Quando rede volta estável, sobe um passo o teto (ex: 360→480→720→1080→cap do aparelho)
     * em vez de sempre tentar 1080 mesmo se o aparelho for fraco.
     */
    private fun raiseAbrGently() {
        // Example with a target of 720: 360 becomes 480 and then 720, and each step needs its own
        // cooldown. A null cap jumps straight to the target, which is 2160 when no device cap
        // exists.
        if (!hasMultiVariantVideo || isManualVideoOverride()) return
        val current = maxAllowedHeightPx
        val target = deviceHeightCap ?: 2160
        if (current == null) {
            maxAllowedHeightPx = target
            applyAbrCap()
            return
        }
        if (current >= target) return
        val next = when {
            current < 480 -> 480
            current < 720 -> 720
            current < 1080 -> 1080
            else -> target
        }.coerceAtMost(target)
        if (next != current) {
            maxAllowedHeightPx = next
            applyAbrCap()
        }
    }

    /**
     * Aplica o teto de altura de stream permitido e, nos estados não GOOD,
     * um teto de bitrate derivado da largura de banda suavizada — garantindo
     * que ABR não escolha uma variante acima do que a rede já demonstrou
     * sustentar.
     */
    private fun applyAbrCap() {
        val p = player ?: return
        if (isManualVideoOverride()) return
        // With a single variant, other parameters and video overrides stay as they are, and only
        // the hardware height applies.
        if (!hasMultiVariantVideo) {
            // Stream de variante única: só aplica o teto de hardware, sem limite de bitrate.
            val normal = p.trackSelectionParameters.buildUpon()
            deviceHeightCap?.let { normal.setMaxVideoSize(Int.MAX_VALUE, it) }
            p.trackSelectionParameters = normal.build()
            return
        }
        val maxHeight = maxAllowedHeightPx
        val params = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        if (maxHeight != null) {
            params.setMaxVideoSize(Int.MAX_VALUE, maxHeight)
        } else {
            deviceHeightCap?.let { params.setMaxVideoSize(Int.MAX_VALUE, it) }
                ?: params.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        // Example at 540 px with an average of 3,000,000: the ceiling is 2,800,000 and 80% of the
        // average is 2,400,000, so 2,400,000 applies. At 360 px with an average of 500,000, the
        // 80% figure is raised to the 700,000 floor, which is below the 1,200,000 ceiling.
        when (currentTier) {
            HealthTier.GOOD -> params.setMaxVideoBitrate(Int.MAX_VALUE)
            else -> {
                val cap = bitrateCeilingForHeight(maxHeight)
                val smooth = smoothedBitrateBps.get()
                if (smooth > 0L) {
                    val dynamic = (smooth * 8L / 10L).coerceAtLeast(700_000L)
                    params.setMaxVideoBitrate(minOf(cap.toLong(), dynamic).toInt())
                } else {
                    params.setMaxVideoBitrate(cap)
                }
            }
        }
        p.trackSelectionParameters = params.build()
    }

    // Heights above 720, or no height at all, leave the bitrate unlimited.
    private fun bitrateCeilingForHeight(height: Int?): Int = when {
        height == null -> Int.MAX_VALUE
        height <= 360 -> 1_200_000
        height <= 480 -> 2_000_000
        height <= 540 -> 2_800_000
        height <= 720 -> 4_500_000
        else -> Int.MAX_VALUE
    }

    // Needs more than one supported video track that differs in height or bitrate. Two 720p tracks
    // with the same bitrate do not count.
    private fun refreshVariantDetection() {
        val p = player ?: return
        val heights = HashSet<Int>()
        val bitrates = HashSet<Int>()
        var trackCount = 0
        for (group in p.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                trackCount++
                val format = group.getTrackFormat(i)
                if (format.height > 0) heights.add(format.height)
                if (format.bitrate > 0) bitrates.add(format.bitrate)
            }
        }
        hasMultiVariantVideo = trackCount > 1 && (heights.size > 1 || bitrates.size > 1)
    }

    private fun isRecoverable(error: PlaybackException): Boolean {
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_REMOTE_ERROR,
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> true
            else -> {
                // Codes outside the list fall back to matching the cause's simple class name, and
                // a missing cause matches none.
                val cause = error.cause
                val name = cause?.javaClass?.simpleName.orEmpty()
                name.contains("UnknownHost", ignoreCase = true) ||
                    name.contains("SocketTimeout", ignoreCase = true) ||
                    name.contains("ConnectException", ignoreCase = true) ||
                    name.contains("HttpDataSource", ignoreCase = true)
            }
        }
    }

    private fun readNetworkDownstreamKbps(): Int {
        val cm = connectivity ?: return -1
        val active = cm.activeNetwork ?: return -1
        val caps = cm.getNetworkCapabilities(active) ?: return -1
        // Returns -1 when the network, its capabilities or a positive bandwidth value is
        // unavailable.
        return caps.linkDownstreamBandwidthKbps.takeIf { it > 0 } ?: -1
    }

    private fun isNetworkValidated(): Boolean {
        val cm = connectivity ?: return true
        // No active network returns false, which classify turns into CRITICAL.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // VPN ou INTERNET já contam como conectado, mesmo sem VALIDATED.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private companion object {
        const val MONITOR_INTERVAL_MS = 2_000L
        /**
         * The minimum buffering spell, in ms, that counts as a stall or a POOR state.
         */
        const val STALL_THRESHOLD_MS = 1_200L
        const val LONG_STALL_MS = 6_000L
        const val RECONNECT_BASE_DELAY_MS = 900L
        const val MAX_RECONNECT_ATTEMPTS = 6
        const val REBUFFER_WINDOW_MS = 45_000L
        const val ADAPT_COOLDOWN_MS = 8_000L
        /** Mínimo GOOD estável antes de subir qualidade. */
        const val RECOVERY_RAISE_MS = 20_000L
    }
}
