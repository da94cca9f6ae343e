package com.zendavex.br.data

/**
 * Programa atual e próximo de um canal; `fetchedAt` é o instante da busca em ms, usado para a
 * validade do cache de EPG.
 */
data class ChannelEpg(
    val streamId: Int,
    val now: EpgListing? = null,
    val next: EpgListing? = null,
    val fetchedAt: Long = System.currentTimeMillis(),
)
