package com.zendavex.br.data

import com.google.gson.JsonElement

/** Número ou texto numérico como Int; qualquer outra coisa dá null. */
fun jsonElementAsInt(el: JsonElement?): Int? {
    val p = el?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    return when {
        p.isNumber -> p.asNumber.toInt()
        p.isString -> p.asString.trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
        else -> null
    }
}

/** Número ou texto como String (8080 vira "8080"); vazio, null ou não primitivo dá null. */
fun jsonElementAsString(el: JsonElement?): String? {
    val p = el?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    if (!p.isString && !p.isNumber) return null
    return p.asString.trim().takeIf { it.isNotEmpty() }
}
