/*
 * Captures the generic List<ChannelEpg> type so Gson can deserialize a JSON array into a list of
 * ChannelEpg entries.
 */
package com.zendavex.br.ui

import com.google.gson.reflect.TypeToken
import com.zendavex.br.data.ChannelEpg

private class ChannelEpgListTypeToken : TypeToken<List<ChannelEpg>>()
