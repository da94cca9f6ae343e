package com.zendavex.br.network.automatictest

/** Usuário e senha do teste grátis devolvidos pela API do painel. */
data class AutomaticTestCredentials(
    val username: String,
    val password: String,
)
