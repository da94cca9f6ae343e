/*
 * Keeps a locally cached, ordered list of stream server URLs in step with a remote list, and logs
 * each step of checking and connecting under one tag. sync downloads the list off the main thread;
 * it wipes the cache and returns false on failure or an empty list, and otherwise stores the list
 * sorted by order. getOrderedUrls then hands callers that stored order. The remaining log helpers
 * only write log lines and change no state.
 */
package com.zendavex.br.network

import android.util.Log
import com.zendavex.br.data.Prefs
import com.zendavex.br.data.StreamDnsEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamDnsManager(
    private val prefs: Prefs,
    private val repository: StreamDnsRepository = StreamDnsRepository()
) {

    companion object {
        private const val TAG = "StreamDnsCheck"
    }

    suspend fun sync(forceNetwork: Boolean = true): Boolean {
        val dnsAtual = prefs.serverDns.orEmpty()
        Log.d(TAG, "etapa=sync forceNetwork=$forceNetwork dns_atual=$dnsAtual modo=somente_central_stream")

        // Runs on the IO dispatcher. Any exception is logged and turned into null, so a thrown
        // error and a null result both take the failure branch below.
        val remote = withContext(Dispatchers.IO) {
            runCatching { repository.fetchDnsList() }
                .onFailure {
                    Log.d(TAG, "etapa=download falha=excecao motivo=${it.message}")
                }
                .getOrNull()
        }

        // The cache is wiped, not kept, so URLs from an earlier sync do not outlive a failed one.
        if (remote == null) {
            clearLocalDnsCache("falha_consulta_central_stream")
            Log.d(TAG, "etapa=conexao bloqueada=true motivo=Falha ao consultar Central Stream (sem JSON válido).")
            return false
        }

        Log.d(TAG, "etapa=download quantidade_servidores=${remote.size}")
        if (remote.isEmpty()) {
            clearLocalDnsCache("nenhum_servidor_ativo")
            Log.d(TAG, "etapa=conexao bloqueada=true motivo=Nenhum servidor disponível. Contate o administrador. quantidade_servidores=0")
            return false
        }
        // Ascending and stable: orders 3, 1, 2 are saved as 1, 2, 3, and equal orders keep the
        // server's sequence.
        val ordered = remote.sortedBy { it.order }
        prefs.saveStreamDns(ordered)
        // Read back from prefs so the log shows the list as stored; its first entry is logged as
        // the chosen URL.
        val cached = prefs.streamDnsUrls
        Log.d(
            TAG,
            "etapa=cache atualizado=true quantidade_servidores=${ordered.size} url_escolhida=${cached.firstOrNull().orEmpty()} lista_interna=${cached.joinToString(" -> ")}"
        )
        logReceived(ordered)
        return true
    }

    fun getOrderedUrls(): List<String> {
        val ordered = prefs.streamDnsUrls
        Log.d(TAG, "etapa=lista_interna quantidade=${ordered.size} urls=${ordered.joinToString(" -> ")}")
        return ordered
    }

    fun clearLocalDnsCache(motivo: String) {
        // Counted before clearing, for the log line only.
        val quantidadeAntes = prefs.streamDnsUrls.size
        prefs.clearStreamDns()
        Log.d(TAG, "etapa=cache apagado=true quantidade_anterior=$quantidadeAntes motivo=$motivo")
    }

    fun logReceived(entries: List<StreamDnsEntry>) {
        // posicao is the 1-based place in the given list, which can differ from the entry's own
        // order value.
        entries.forEachIndexed { index, item ->
            Log.d(
                TAG,
                "DNS recebido ordem=${item.order} posicao=${index + 1} nome=${item.name.orEmpty()} url=${item.url.orEmpty()} status=${item.status}"
            )
        }
    }

    fun logAttempt(server: String, order: Int, elapsedMs: Long, success: Boolean, detail: String) {
        val message = buildString {
            append("etapa=conexao ")
            append("servidor_ordem=").append(order).append(" ")
            append("url_escolhida=").append(server).append(" ")
            append("tempo_ms=").append(elapsedMs).append(" ")
            append("sucesso=").append(success).append(" ")
            append("detalhe=").append(detail).append(" ")
            // Each attempt line also records the currently selected DNS from prefs.
            append("dns_atual=").append(prefs.serverDns.orEmpty())
        }
        Log.d(TAG, message)
    }

    fun logSwitch(nextServer: String, nextOrder: Int) {
        Log.d(TAG, "etapa=conexao troca_automatica ordem=$nextOrder url_escolhida=$nextServer")
    }

    fun logAllFailed() {
        Log.d(TAG, "etapa=conexao falha=todos_dns motivo=Todos os DNS da Central Stream falharam.")
    }
}
