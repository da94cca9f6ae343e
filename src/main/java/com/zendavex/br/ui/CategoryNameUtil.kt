@file:JvmName("CategoryNameUtil")

package com.zendavex.br.ui

// Country/provider tag at the start, only when a separator follows it: "BR | ", "PT:", "[BR] ",
// "|BR| ", "BR - ".
private val PREFIX = Regex(
    """^\s*[\[(|]?\s*(PT-BR|BRASIL|BRA|BR|PT|US|USA|UK|ES|LATAM|LAT|AR|MX)\s*(?:[\])|:»>\-–—]\s*)+""",
    RegexOption.IGNORE_CASE,
)

// Quality noise as whole words, alone or joined by "/", "|" or brackets: "FHD/HD/SD", "(4K)",
// "[H265]".
private val QUALITY = Regex(
    """(?<![\p{L}\p{N}])(FHD|UHD|FULL\s*HD|HD\+?|SD|4K|8K|H\.?26[45]|HEVC|1080P|720P|480P)(?![\p{L}\p{N}])""",
    RegexOption.IGNORE_CASE,
)
private val EMPTY_BRACKETS = Regex("""[\[(]\s*[/|,+\s]*\s*[\])]""")
private val SEPARATORS = Regex("""\s*[|•★☆⭐»_]+\s*""")
private val EDGES = Regex("""^[\s\-–—:/|.,+]+|[\s\-–—:/|.,+]+$""")
private val SPACES = Regex("""\s+""")

/**
 * Nome de categoria para exibir: sem prefixo de país/provedor, separadores e marcas de
 * qualidade. "BR | ESPORTES FHD/HD" vira "ESPORTES". Pode voltar vazio; quem chama decide.
 */
fun String?.cleanCategory(): String {
    if (this.isNullOrBlank()) return ""
    var s = PREFIX.replace(this, "")
    s = QUALITY.replace(s, " ")
    s = EMPTY_BRACKETS.replace(s, " ")
    s = SEPARATORS.replace(s, " ")
    s = SPACES.replace(s, " ")
    return EDGES.replace(s, "").trim()
}

/** Título que não deve aparecer: vazio, só símbolos, ou um id interno como "__ALL__". */
fun String?.shouldHide(): Boolean {
    if (this.isNullOrBlank()) return true
    val t = trim()
    if (t.startsWith("__") && t.endsWith("__")) return true
    return t.none { it.isLetterOrDigit() }
}
