/*
 * A JavaScript bridge that lets a web page find which live channels are showing a game, and open
 * one of them. Each resolve call builds a catalog from streamsProvider, holding normalized name
 * keys and optional EPG label keys. resolveMatches then either uses the channel names listed in
 * the game JSON or scores catalog entries against team-name tokens. openGame tries four routes in
 * turn: a positive stream id, the named channel fields, the channels array, and finally the best
 * scored match. It reports failure through onError. The modal flag is only stored by the page and
 * read back by it.
 */
package com.zendavex.br.ui

import android.webkit.JavascriptInterface
import com.zendavex.br.BuildConfig
import com.zendavex.br.data.LiveStream
import com.zendavex.br.inject.JogosDoDiaChannels
import com.zendavex.br.inject.JogosLivePlay
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte JavaScript para a página de jogos ao vivo:
 *  - `resolveChannels(gameJson)`  → canais que passam no ar o jogo
 *  - `resolveChannelsBatch(arr)`  → lote (1 cruzamento de catálogo por página)
 *  - `getJogosDoDiaChannels()`    → catálogo de referência para a página
 *  - `openGame(gameJson)`         → drill-in TV (abre o canal selecionado)
 */
class GamesBridge(
    private val streamsProvider: () -> List<LiveStream>,
    private val onOpenStream: (LiveStream) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * While this is null, every catalog epgKey is empty, so scoring falls back to channel names
     * alone. It is volatile because the setter and the bridge methods may run on different
     * threads.
     */
    @Volatile private var epgLabelProvider: ((LiveStream) -> String?)? = null
    /** JS marca quando um modal do site está aberto. */
    @Volatile private var modalOpen = false

    fun setEpgLabelProvider(provider: (LiveStream) -> String?) {
        epgLabelProvider = provider
    }

    @JavascriptInterface
    fun setModalOpen(open: Boolean) { modalOpen = open }

    //  Bridge estático Jogos ao Vivo + Player

    @JavascriptInterface fun getAppKey(): String = BuildConfig.APP_KEY ?: ""
    /**
     * Both build-value getters return an empty string when the value is null.
     */
    @JavascriptInterface fun getPanelBaseUrl(): String = BuildConfig.PANEL_BASE_URL ?: ""

    @JavascriptInterface
    fun openJogosStream(streamId: Int, channelName: String?) {
        JogosLivePlay.openStream(streamId, channelName)
    }

    // Indica se um modal do site está aberto.
    @JavascriptInterface
    fun isModalOpen(): Boolean = modalOpen

    /**
     * Returns a JSON array of {nome, stream_id}. Any parse or lookup failure also yields "[]", so
     * a malformed game and a game with no matching channel look the same to the page.
     */
    @JavascriptInterface
    fun resolveChannels(gameJson: String): String {
        return runCatching {
            val root = JSONObject(gameJson)
            val catalog = buildCatalog()
            channelsToJson(resolveMatches(root, catalog))
        }.getOrDefault("[]")
    }

    /**
     * The output array matches the input index by index, and the catalog is built once for the
     * whole batch. A non-object entry becomes an empty object, which has no teams and so gives an
     * empty inner array. A failure anywhere returns a flat "[]" rather than partial results.
     */
    @JavascriptInterface
    fun resolveChannelsBatch(gamesArrayJson: String): String {
        return runCatching {
            val games = JSONArray(gamesArrayJson)
            val catalog = buildCatalog()
            val arr = JSONArray()
            for (i in 0 until games.length()) {
                val game = games.optJSONObject(i) ?: JSONObject()
                arr.put(channelsToJsonArray(resolveMatches(game, catalog)))
            }
            arr.toString()
        }.getOrDefault("[]")
    }

    @JavascriptInterface
    fun getJogosDoDiaChannels(): String =
        runCatching { JogosDoDiaChannels.toJson(streamsProvider()) }.getOrDefault("[]")

    /**
     * Exceptions such as malformed JSON reach onError with their message, or with a fixed text
     * when the message is null.
     */
    @JavascriptInterface
    fun openGame(json: String) {
        runCatching { openGameFromJson(json) }
            .onFailure { onError(it.message ?: "Erro ao abrir jogo") }
    }

    private fun openGameFromJson(json: String) {
        val root = JSONObject(json)
        if (!isPlayableNow(root)) {
            onError("Jogo ainda não está ao vivo.")
            return
        }

        // Caminho rápido: o jogo já traz o stream_id do canal.
        val id = firstPositiveInt(
            root.optInt("stream_id", 0),
            root.optInt("streamId", 0),
            root.optJSONObject("selected_channel")?.optInt("stream_id", 0) ?: 0,
            root.optJSONObject("canal")?.optInt("stream_id", 0) ?: 0,
        )
        // If the id is not in the current stream list, the code falls through to name matching
        // instead of reporting an error.
        if (id > 0) {
            val stream = streamsProvider().firstOrNull { it.streamId == id }
            if (stream != null) {
                onOpenStream(stream)
                return
            }
        }

        // Fields are tried in the listed order. The first name that findChannelByName resolves
        // wins, so selected_channel beats channel.
        val hit = extractChannelNames(
            root.optJSONObject("selected_channel"),
            root.optJSONObject("selectedChannel"),
            root.opt("canal"),
            root.opt("channel"),
            root.opt("nome_canal"),
            root.opt("channel_name"),
        ).firstNotNullOfOrNull { findChannelByName(it) }

        if (hit != null) {
            onOpenStream(hit)
            return
        }

        val fromArray = extractChannelsArray(root).firstNotNullOfOrNull { findChannelByName(it) }
        if (fromArray != null) {
            onOpenStream(fromArray)
            return
        }

        // This is the last resort. Scored matches are sorted descending, so the first one has the
        // highest score.
        val matches = resolveMatches(root, buildCatalog())
        val best = matches.firstOrNull()?.first
        if (best != null) {
            onOpenStream(best)
            return
        }

        onError("Canal não encontrado para este jogo.")
    }

    //  Catálogo (nome + key EPG normalizados)

    private data class ChannelIndex(
        val stream: LiveStream,
        val nameKey: String,
        val epgKey: String,
    )

    private fun buildCatalog(): List<ChannelIndex> {
        /**
         * The provider is read once into a local, so a concurrent setEpgLabelProvider cannot
         * change it partway through the map.
         */
        val lab = epgLabelProvider
        return streamsProvider().map { stream ->
            val epgRaw = lab?.invoke(stream).orEmpty()
            ChannelIndex(
                stream = stream,
                nameKey = normalize(stream.name),
                epgKey = if (isUselessEpg(epgRaw)) "" else normalize(epgRaw),
            )
        }
    }

    /**
     * Explicit channel names win outright with a fixed score of 200, keep their listed order, and
     * are deduplicated by streamId. They are looked up against streamsProvider, not the catalog.
     */
    private fun resolveMatches(root: JSONObject, catalog: List<ChannelIndex>): List<Pair<LiveStream, Int>> {
        val explicit = extractChannelsArray(root).mapNotNull { name ->
            findChannelByName(name)?.let { it to 200 }
        }
        if (explicit.isNotEmpty()) {
            return explicit.distinctBy { it.first.streamId }
        }

        val teams = teamNames(root)
        if (teams.isEmpty()) return emptyList()
        val tokens = teams.flatMap { teamKeys(it) }.distinct()
        if (tokens.isEmpty()) return emptyList()

        val scored = mutableListOf<Pair<LiveStream, Int>>()
        for (ch in catalog) {
            var score = 0
            if (ch.epgKey.isNotBlank()) {
                // Worked example for the teams Flamengo and Palmeiras, whose tokens are "flamengo"
                // and "palmeiras". An EPG label of "Flamengo x Palmeiras" normalizes to
                // "flamengoxpalmeiras", which gives 2 hits and so 120 points.
                val hits = tokens.count { it.length >= 4 && ch.epgKey.contains(it) }
                if (hits >= 2) score += 120 else if (hits == 1) score += 70
            }
            val nameHits = tokens.count { it.length >= 5 && ch.nameKey.contains(it) }
            // Name hits count only tokens of at least 5 characters. A channel named "Flamengo TV"
            // (key "flamengotv") gets 60 here, plus 80 below for containing the full name
            // "flamengo", for 140 in total.
            score += nameHits * 60
            teams.forEach { name ->
                val full = normalize(name)
                if (full.length >= 5 && ch.nameKey.contains(full)) score += 80
            }
            // The threshold of 60 means that a single name-token hit, or a single EPG hit worth
            // 70, is enough to list a channel.
            if (score >= 60) scored += ch.stream to score
        }

        // At most six channels are returned, highest score first, with duplicate streams dropped
        // after sorting.
        return scored
            .sortedByDescending { it.second }
            .distinctBy { it.first.streamId }
            .take(6)
    }

    private fun channelsToJson(matches: List<Pair<LiveStream, Int>>): String =
        channelsToJsonArray(matches).toString()

    private fun channelsToJsonArray(matches: List<Pair<LiveStream, Int>>): JSONArray {
        val arr = JSONArray()
        for ((stream, _) in matches) {
            arr.put(
                JSONObject()
                    .put("nome", stream.name)
                    .put("stream_id", stream.streamId),
            )
        }
        return arr
    }

    //  Extração de times

    private fun teamNames(root: JSONObject): List<String> {
        // For each side, the nested times.timeN.nome is preferred over the flat keys. optString
        // gives "" for missing keys, and blank names are dropped, so the list holds 0 to 2 names.
        val times = root.optJSONObject("times")
        val t1 = times?.optJSONObject("time1")
        val t2 = times?.optJSONObject("time2")
        val home = firstNonBlank(
            t1?.optString("nome").orEmpty(),
            root.optString("time1"),
            root.optString("time_casa"),
            root.optString("home"),
        )
        val away = firstNonBlank(
            t2?.optString("nome").orEmpty(),
            root.optString("time2"),
            root.optString("time_visitante"),
            root.optString("away"),
        )
        return listOf(home, away).filter { it.isNotBlank() }
    }

    /**
     * Example: "Atlético Mineiro" gives the keys [atleticomineiro, atletico, mineiro]. Words
     * shorter than 5 characters or listed in STOP_WORDS add no key of their own. A name whose
     * normalized form is shorter than 4 characters gives none at all.
     */
    private fun teamKeys(team: String): List<String> {
        val full = normalize(team)
        if (full.length < 4) return emptyList()
        val keys = linkedSetOf(full)
        team.lowercase(Locale.ROOT)
            .let(::stripAccents)
            .split(Regex("[^a-z0-9]+"))
            .map { it.trim() }
            .filter { it.length >= 5 && it !in STOP_WORDS }
            .forEach { keys += normalize(it) }
        return keys.toList()
    }

    /**
     * A blank status counts as playable. Apart from the LIVE and ENDED sets, only a status that
     * starts with a digit, such as a minute like "35'", passes. Anything else, such as a scheduled
     * label, is refused.
     */
    private fun isPlayableNow(root: JSONObject): Boolean {
        val status = root.optString("status").uppercase(Locale.ROOT).trim()
        if (status.isBlank()) return true
        if (status in ENDED) return false
        if (status in LIVE) return true
        return status.matches(Regex("^\\d+.*"))
    }

    private fun isUselessEpg(label: String): Boolean {
        // The check uses the normalized form, so "Sem Programação" becomes "semprogramacao" before
        // the contains checks.
        val n = normalize(label)
        return n.isBlank() ||
            n.contains("semprogramacao") ||
            n.contains("noprogram") ||
            n.contains("noepg") ||
            n == "epg"
    }

    // ── Canais explícitos

    private fun extractChannelsArray(root: JSONObject): List<String> {
        // Keys are scanned in this fixed order. Each value may be an array, an object or a scalar.
        // The result keeps the first appearance of each non-blank name.
        val values = listOf("canais", "channels", "channel_list", "tvs", "emissoras")
        val out = mutableListOf<String>()
        for (key in values) {
            val value = root.opt(key) ?: continue
            when (value) {
                is JSONArray -> {
                    for (i in 0 until value.length()) out += extractChannelNames(value.opt(i))
                }
                else -> out += extractChannelNames(value)
            }
        }
        return out.filter { it.isNotBlank() }.distinct()
    }

    /**
     * A JSONObject contributes its first non-blank field from the list, and a blank result is
     * filtered at the end. Arrays recurse. Other scalars are stringified, so a number also becomes
     * a name.
     */
    private fun extractChannelNames(vararg values: Any?): List<String> {
        val out = mutableListOf<String>()
        for (v in values) {
            when (v) {
                null, JSONObject.NULL -> {}
                is JSONObject -> out += firstNonBlank(
                    v.optString("nome"), v.optString("name"), v.optString("title"),
                    v.optString("canal"), v.optString("channel"),
                    v.optString("channel_name"), v.optString("label"),
                )
                is JSONArray -> {
                    for (i in 0 until v.length()) out += extractChannelNames(v.opt(i))
                }
                else -> {
                    val s = v.toString().trim()
                    if (s.isNotBlank() && s != "null") out += s
                }
            }
        }
        return out.filter { it.isNotBlank() }
    }

    /**
     * Three passes run over the full list: exact normalized equality, then substring in either
     * direction, then token-subset in either direction. Each pass returns the first hit in list
     * order.
     */
    private fun findChannelByName(query: String): LiveStream? {
        val q = normalize(query)
        if (q.isBlank()) return null
        val all = streamsProvider()
        all.firstOrNull { normalize(it.name) == q }?.let { return it }
        all.firstOrNull { s ->
            val n = normalize(s.name)
            n.isNotEmpty() && (n.contains(q) || q.contains(n))
        }?.let { return it }

        val qTokens = tokens(q)
        if (qTokens.isEmpty()) return null
        return all.firstOrNull { s ->
            val sTokens = tokens(normalize(s.name))
            sTokens.isNotEmpty() && (qTokens.all(sTokens::contains) || sTokens.all(qTokens::contains))
        }
    }

    /**
     * normalize has already removed every non-alphanumeric character, so splits only happen at
     * letter-digit boundaries. For example, "premiere2" becomes "premiere 2", and the length
     * filter then leaves just ["premiere"].
     */
    private fun tokens(normalized: String): List<String> {
        if (normalized.isBlank()) return emptyList()
        return normalized
            .replace(Regex("(?<=[a-z])(?=[0-9])"), " ")
            .replace(Regex("(?<=[0-9])(?=[a-z])"), " ")
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.length >= 2 }
    }

    /**
     * The chosen value is trimmed, and the result is "" when every value is blank.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    private fun firstPositiveInt(vararg values: Int): Int =
        values.firstOrNull { it > 0 } ?: 0

    private fun stripAccents(raw: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes, so "ção" becomes "cao".
        val noAccents = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return noAccents
    }

    /**
     * Order matters here. The quality-suffix regex relies on word boundaries, so it runs before
     * the final strip removes spaces. For example, "SporTV 2 HD" becomes "sportv 2 hd", then
     * "sportv 2 ", then "sportv2".
     */
    private fun normalize(raw: String): String {
        return stripAccents(raw.trim().lowercase(Locale.ROOT))
            .replace("premium", "premiere")
            .replace("sporv", "sportv")
            .replace("espnbrasil", "espn")
            .replace(Regex("\\b(hd|fhd|uhd|4k|sd|h265|hevc)\\b"), "")
            .replace(Regex("[^a-z0-9]+"), "")
    }

    companion object {
        /**
         * Stop words are consulted only for the per-word keys in teamKeys. The full-name key is
         * kept regardless.
         */
        private val STOP_WORDS = setOf(
            "club", "clube", "fc", "sc", "ac", "afc", "real", "sport",
            "athletic", "united", "city", "women", "womens", "feminino",
            "feminina", "u20", "u17", "u23",
        )
        /**
         * Both sets are compared against the status after it has been uppercased and trimmed.
         */
        private val LIVE = setOf("AO VIVO", "LIVE", "INT", "INTERVALO")
        private val ENDED = setOf(
            "FIM DE JOGO", "ENCERRADO", "FINALIZADO",
            "FINAL", "FT", "TERMINOU", "ENDED",
        )
    }
}
