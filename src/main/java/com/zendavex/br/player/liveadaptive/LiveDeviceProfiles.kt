/*
 * Decides once per process whether the device is memory-constrained and hands out the matching
 * Live buffer and video-height profile. get caches the result in a volatile field with
 * double-checked locking, so detect runs at most once.
 */
package com.zendavex.br.player.liveadaptive

import android.app.ActivityManager
import android.content.Context

object LiveDeviceProfiles {
    @Volatile private var cached: LiveDeviceProfile? = null

    fun get(context: Context): LiveDeviceProfile {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // The application context is used so the static cache never keeps a shorter-lived
            // context alive.
            return detect(context.applicationContext).also { cached = it }
        }
    }

    private fun detect(context: Context): LiveDeviceProfile {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mem = ActivityManager.MemoryInfo()
        runCatching { am?.getMemoryInfo(mem) }
        // If memory info fails or reports zero, 2048 MB is assumed, which passes the memory test;
        // a 1536 MB device lands in 1 until 2048 and is constrained.
        val totalMemMb = if (mem.totalMem > 0L) mem.totalMem / (1024L * 1024L) else 2048L
        // Without an ActivityManager the fallback of 64 is below 128, so the device counts as
        // constrained.
        val memoryClass = am?.memoryClass ?: 64

        val constrained =
            totalMemMb in 1L until 2048L ||
                memoryClass < 128 ||
                am?.isLowRamDevice == true

        // Constrained devices are capped at 720p, buffer at most 22 s instead of 26 s, and start
        // after 1000 ms instead of 800 ms.
        return if (constrained) {
            LiveDeviceProfile(
                isConstrained = true,
                playerMaxVideoHeight = 720,
                playerMinBufferMs = 8_000,
                playerMaxBufferMs = 22_000,
                playerBufferForPlaybackMs = 1_000,
                playerBufferForPlaybackAfterRebufferMs = 2_500
            )
        } else {
            LiveDeviceProfile(
                isConstrained = false,
                playerMaxVideoHeight = null,
                playerMinBufferMs = 8_000,
                playerMaxBufferMs = 26_000,
                playerBufferForPlaybackMs = 800,
                playerBufferForPlaybackAfterRebufferMs = 2_500
            )
        }
    }
}
