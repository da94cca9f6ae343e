/*
 * Pairs a live category's id and name, read from JSON category_id and category_name.
 */
package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

data class LiveCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
)
