package com.zendavex.br.player.liveadaptive

/**
 * Perfil de aparelho do Live.
 */
data class LiveDeviceProfile(
    val isConstrained: Boolean,
    val playerMaxVideoHeight: Int?,
    val playerMinBufferMs: Int,
    val playerMaxBufferMs: Int,
    val playerBufferForPlaybackMs: Int,
    val playerBufferForPlaybackAfterRebufferMs: Int
)
