package com.zendavex.br.data

import java.io.IOException

/** Nenhum servidor DNS da Central Stream respondeu (SessionAuthGate a reconhece pelo nome da classe). */
class DnsServersUnavailableException(
    message: String = "Nenhum servidor disponível. Contate o administrador.",
) : IOException(message)
