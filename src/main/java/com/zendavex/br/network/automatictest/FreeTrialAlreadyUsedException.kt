package com.zendavex.br.network.automatictest

/** MAC/dispositivo ja utilizou o teste gratuito. */
class FreeTrialAlreadyUsedException(
    message: String = DEFAULT_MESSAGE,
) : IllegalStateException(message) {

    companion object {
        /**
         * Used when the server sends no usable message.
         */
        const val DEFAULT_MESSAGE = "Este dispositivo ja utilizou o teste gratuito."
    }
}
