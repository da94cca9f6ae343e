// TODO(issue 6): behaviour
package com.zendavex.br.data

import com.zendavex.br.network.PanelRepository
import com.zendavex.br.network.StreamDnsManager
import com.zendavex.br.network.XtreamRepository

/**
 * Login Xtream, sincronização do catálogo, DNS de stream e bootstrap do painel. O código Java
 * usa o construtor sintético de argumentos padrão e lê o campo `xtream` por reflexão.
 */
class AuthManager(
    private val prefs: Prefs,
    private val panel: PanelRepository = PanelRepository(),
    private val xtream: XtreamRepository = XtreamRepository(),
    private val streamDns: StreamDnsManager = StreamDnsManager(prefs),
) {
    /**
     * Bloqueante. Lança [DnsServersUnavailableException] quando não há servidor candidato.
     */
    @JvmOverloads
    fun loginWithCredentials(user: String, pass: String, preferredServers: List<String>? = null): Session =
        TODO("issue 6")

    /** Bloqueante: categorias e listas de live/VOD/séries para o [Prefs]. */
    @JvmOverloads
    fun syncCatalog(session: Session, force: Boolean = false) {
    }

    suspend fun syncStreamDns(force: Boolean): Boolean = false

    fun bootstrapPanel(deviceId: String, versionCode: Int, versionName: String, panelBaseUrl: String) {
    }

    fun refreshBrandingAndBanner() {
    }

    fun prepareLoginNetwork() {
    }

    fun saveSession(serverBase: String, username: String, password: String) {
    }
}
