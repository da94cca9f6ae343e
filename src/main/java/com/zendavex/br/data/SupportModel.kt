/*
 * Gson maps the support contact fields here, and each stays null when its JSON key is absent.
 */
package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

data class SupportModel(
    @SerializedName("whatsapp_number") val whatsappNumber: String? = null,
    @SerializedName("whatsapp_url") val whatsappUrl: String? = null,
    @SerializedName("whatsapp_message") val whatsappMessage: String? = null,
)
