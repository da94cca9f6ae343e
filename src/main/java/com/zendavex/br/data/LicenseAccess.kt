package com.zendavex.br.data

/** Decisão de acesso da licença (LicenseEvaluator). */
enum class LicenseAccess {
    ALLOWED,
    NEEDS_ACTIVATION,
    BLOCKED,
    EXPIRED,
    TRIAL_EXPIRED,
    NETWORK_ERROR,
}
