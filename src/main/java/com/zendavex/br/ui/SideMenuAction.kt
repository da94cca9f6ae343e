package com.zendavex.br.ui

/** Entradas do menu lateral; o inject busca os valores pelo nome (Enum.valueOf). */
enum class SideMenuAction {
    SEARCH, FAVORITES, PARENTAL, ACCOUNT, MESSAGES, SUPPORT, ABOUT, PIP, CLEAR_CACHE, LOGOUT, EXIT
}
