/*
 * Treats D-pad center, both Enter keys and gamepad A as one confirm key, so remotes and
 * controllers select alike.
 */
package com.zendavex.br.ui

import android.view.KeyEvent

object TvKeyHelper {
    fun isEnter(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_A
}
