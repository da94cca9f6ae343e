package com.zendavex.br.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Linha do menu lateral. hasPanel: a entrada tem painel de detalhe, mostrado ao receber foco;
 * sem painel (ex.: limpar cache) só age ao confirmar.
 */
data class SideMenuItem(
    val action: SideMenuAction,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    val hasPanel: Boolean = false,
)
