/*
 * Orders ChannelEpg entries newest fetch first by comparing fetchedAt in reverse.
 */
package com.zendavex.br.ui

import com.zendavex.br.data.ChannelEpg

private class FetchedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Items that are not ChannelEpg throw ClassCastException here.
        val ea = a as ChannelEpg
        val eb = b as ChannelEpg
        return compareValues(eb.fetchedAt, ea.fetchedAt)
    }
}
