/*
 * Describes a category shown in the UI, with id constants and a fixed list of virtual entries that
 * the app creates itself.
 */
package com.zendavex.br.data

/**
 * Categoria de exibição; as virtuais são geradas pelo próprio app.
 */
data class UiCategory(
    val id: String,
    val name: String,
    val isVirtual: Boolean = false,
) {
    companion object {
        const val ALL = "__ALL__"
        const val RECENT = "__RECENT__"
        const val FAV = "__FAV__"
        const val OPEN = "__OPEN__"
        const val EVENTS = "__EVENTS__"

        /**
         * Returns a new list on each call, in the order search, all, recent, favourites. The
         * search entry uses its own literal id.
         */
        fun virtualCategories(): List<UiCategory> = listOf(
            UiCategory("__pesquisar__", "Pesquisar", isVirtual = true),
            UiCategory(ALL, "TODOS", isVirtual = true),
            UiCategory(RECENT, "HISTÓRICO", isVirtual = true),
            UiCategory(FAV, "LISTA DE FAVORITOS", isVirtual = true),
        )
    }
}
