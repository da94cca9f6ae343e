// TODO(issue 6): behaviour
package com.zendavex.br.inject;

import android.app.Activity;

/** Teste grátis na tela de login, conduzido pelo FreeTrialHelper. */
public final class FreeTrialAutoActivator {
    private FreeTrialAutoActivator() { }

    public static void hideTrialButton(Activity activity) { }
    public static void onLoginScreen(Activity activity) { }
    public static void onTrialUnavailable(Activity activity) { }
    public static void onTrialActivated(Activity activity, String user, String pass) { }
}
