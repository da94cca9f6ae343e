package com.zendavex.br.data

import com.google.gson.Gson
import com.zendavex.br.BuildConfig
import com.zendavex.br.inject.LoginNetworkBootstrap
import com.zendavex.br.inject.SecureConfig
import com.zendavex.br.inject.VodCatalogController
import com.zendavex.br.network.PanelCrypto
import com.zendavex.br.network.PanelRepository
import com.zendavex.br.network.StreamDnsManager
import com.zendavex.br.network.XtreamRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking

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
     * Bloqueante. Tenta os servidores sugeridos e depois os candidatos do [Prefs], em ordem; a
     * primeira conta reconhecida é gravada e devolvida. Lança [DnsServersUnavailableException]
     * quando não há servidor candidato, "credenciais inválidas" quando algum servidor recusou o
     * login, ou a última falha de rede quando nenhum respondeu.
     */
    @JvmOverloads
    fun loginWithCredentials(user: String, pass: String, preferredServers: List<String>? = null): Session {
        val candidates = (preferredServers.orEmpty() + prefs.getUrlCandidates())
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
            .distinct()
        if (candidates.isEmpty()) throw DnsServersUnavailableException()
        var rejected = false
        var lastError: IOException? = null
        for ((index, server) in candidates.withIndex()) {
            val started = System.currentTimeMillis()
            val session = try {
                xtream.authenticate(server, user, pass)
            } catch (e: IOException) {
                lastError = e
                streamDns.logAttempt(server, index + 1, System.currentTimeMillis() - started, false, e.message.orEmpty())
                continue
            }
            streamDns.logAttempt(server, index + 1, System.currentTimeMillis() - started, session != null, if (session != null) "ok" else "auth_null")
            if (session == null) {
                rejected = true
                continue
            }
            prefs.saveSession(session)
            return session
        }
        if (!rejected) streamDns.logAllFailed()
        throw if (rejected || lastError == null) IOException("Credenciais inválidas (auth_null)") else lastError
    }

    /**
     * Bloqueante: categorias e listas de live/VOD/séries para o [Prefs]. Sem [force], não baixa de
     * novo quando o catálogo salvo já é deste servidor. Falhas de rede chegam ao chamador antes de
     * qualquer gravação parcial da lista em falha.
     */
    @JvmOverloads
    fun syncCatalog(session: Session, force: Boolean = false) {
        val server = session.serverBase.trimEnd('/')
        if (!force && prefs.liveStreams.isNotEmpty() && prefs.getCatalogServerBase() == server) return
        prefs.saveLiveCategories(xtream.fetchLiveCategories(session))
        prefs.saveLiveStreams(xtream.fetchLiveStreams(session))
        prefs.saveVodCategories(xtream.fetchVodCategories(session))
        prefs.saveVodStreams(xtream.fetchVodStreams(session))
        prefs.saveSeriesCategories(xtream.fetchSeriesCategories(session))
        VodCatalogController.saveSeriesListFromBody(prefs, xtream.fetchActionBody(session, "get_series"))
    }

    /** Lista de DNS da Central Stream para o [Prefs]; true quando uma lista não vazia foi gravada. */
    suspend fun syncStreamDns(force: Boolean): Boolean = streamDns.sync(force)

    /**
     * Bloqueante: registra o aparelho com a chave pública do [PanelCrypto] e grava o `app_info`
     * (urls, DNS do painel, marca). Sem chave ou com registro recusado, o app_info ainda é pedido.
     */
    fun bootstrapPanel(deviceId: String, versionCode: Int, versionName: String, panelBaseUrl: String) {
        runCatching {
            PanelCrypto.ensureKeyPair()
            panel.registerDevice(panelBaseUrl, deviceId, PanelCrypto.getPublicKeyBase64())
        }
        val info = panel.fetchAppInfo(panelBaseUrl, deviceId, versionCode, versionName) ?: return
        if (info.error == true) return
        prefs.saveAppInfoJson(Gson().toJson(info))
        val urls = info.urls.orEmpty().filter { !it.url.isNullOrBlank() } +
            listOfNotNull(info.panelDns?.takeIf { it.isNotBlank() }?.let { UrlModel("panel_dns", it) })
        if (urls.isNotEmpty()) prefs.saveUrls(urls)
        saveBranding(info)
    }

    /** Bloqueante: relê o `app_info` do painel só para a marca e o banner de avisos. */
    fun refreshBrandingAndBanner() {
        val info = panel.fetchAppInfo(
            SecureConfig.panelBaseUrl(), prefs.deviceId, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME,
        ) ?: return
        if (info.error != true) saveBranding(info)
    }

    /**
     * Bloqueante: garante candidatos de servidor antes do login — DNS de stream já salvos, senão o
     * painel e a Central Stream.
     */
    fun prepareLoginNetwork() {
        LoginNetworkBootstrap.ensureCandidatesFromStreamDns(prefs)
        if (prefs.getUrlCandidates().isNotEmpty()) return
        LoginNetworkBootstrap.refreshPanelDns(this, prefs)
        runBlocking { syncStreamDns(true) }
        LoginNetworkBootstrap.ensureCandidatesFromStreamDns(prefs)
    }

    fun saveSession(serverBase: String, username: String, password: String) {
        prefs.saveSession(serverBase, username, password)
    }

    private fun saveBranding(info: AppInfoModel) {
        val b = info.branding ?: return
        prefs.saveBranding(b.appName, b.logoUrl, b.backgroundUrl)
    }
}
