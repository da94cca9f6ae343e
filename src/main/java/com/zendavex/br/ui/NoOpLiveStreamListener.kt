/*
 * Supplies a stream handler that accepts a live stream and its position and ignores both.
 */
package com.zendavex.br.ui

import com.zendavex.br.data.LiveStream

private object NoOpLiveStreamListener : (LiveStream, Int) -> Unit {
    override fun invoke(stream: LiveStream, position: Int) {}
}
