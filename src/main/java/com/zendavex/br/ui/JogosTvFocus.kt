package com.zendavex.br.ui

import android.view.View
import android.webkit.WebView

/** Foco de controle remoto na página de Jogos (WebView). */
object JogosTvFocus {

    /**
     * Dá o foco à WebView e, dentro da página, ao primeiro elemento focável quando nada está
     * focado, para o D-pad funcionar de imediato.
     */
    fun focusWebView(webView: WebView) {
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        webView.requestFocus(View.FOCUS_DOWN)
        webView.evaluateJavascript(
            "(function(){var a=document.activeElement;if(a&&a!==document.body)return;" +
                "var e=document.querySelector('[autofocus],[tabindex]:not([tabindex=\"-1\"]),a[href],button,input,select');" +
                "if(e)e.focus();})();",
            null,
        )
    }
}
