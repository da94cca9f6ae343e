package com.zendavex.br.player

import androidx.media3.common.Player

/**
 * Base aberta de Player.Listener: as subclasses sobrescrevem só os callbacks que usam (os demais
 * ficam nos métodos padrão da interface).
 */
open class CompatPlayerListener : Player.Listener
