// TODO(issue 9): behaviour
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.KeyEvent;

/** Tela "Jogos do dia" (aba JOGOS do cabeçalho): partidas do dia, canais, lembretes. */
public final class JogosDoDiaScreen {
    private JogosDoDiaScreen() { }

    // Estado
    public static boolean isShowing() { return false; }
    public static boolean isSessionActive() { return false; }
    public static boolean isPreviewSessionOpen() { return false; }
    public static boolean isFullscreenPlayback() { return false; }
    public static boolean isHeaderRevealed() { return false; }
    public static boolean isJogosBackRecentlyConsumed() { return false; }
    public static boolean isOpenOpCurrent(int openOp) { return false; }

    // Navegação
    public static void show(Activity activity) { }
    public static void hide(Activity activity) { }
    public static boolean handleBack(Activity activity) { return false; }
    public static boolean handleKey(Activity activity, KeyEvent event) { return false; }
    public static boolean requestContentFocus() { return false; }
    public static void layoutBelowHeader(Activity activity, boolean belowHeader) { }
    public static void yieldOverlayForSideMenu(Activity activity) { }
    public static void leaveOverlay(Activity activity, boolean keepSession) { }
    public static void resetForLogout() { }

    // Layout do player
    public static void placePlayerForPreview(Activity activity) { }
    public static void onPreviewPlaybackStarted(Activity activity) { }
    public static void onPreviewBuffering(Activity activity, boolean buffering) { }
    public static void forceFullNativePlayerBounds(Activity activity) { }
    public static void restorePlayerToNativeLayout(Activity activity) { }
    public static void stageFullscreenPlayer(Activity activity) { }
    public static void finishFullscreenTransition(Activity activity) { }
    public static void abortFullscreenTransition(Activity activity) { }
    public static void ensureFullscreenBufferSpinner(Activity activity) { }
    public static void hideOverlayForFullscreen(Activity activity) { }
    public static void releasePlayerToLiveTv(Activity activity) { }
}
