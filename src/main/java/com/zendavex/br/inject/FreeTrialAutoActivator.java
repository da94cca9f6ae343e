package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zendavex.br.XPlayApp;
import com.zendavex.br.data.Session;
import com.zendavex.br.network.automatictest.AutomaticTestManager;
import com.zendavex.br.network.automatictest.FreeTrialAlreadyUsedException;
import com.zendavex.br.ui.FreeTrialHelper;

/**
 * Teste grátis na tela de login, conduzido pelo FreeTrialHelper: o botão aparece quando o painel
 * oferece o teste e o aparelho ainda não o usou; com o teste liberado (e o login já feito pelo
 * FreeTrialHelper), mostra as boas-vindas e segue para a tela principal.
 */
public final class FreeTrialAutoActivator {
    private FreeTrialAutoActivator() { }

    public static void hideTrialButton(Activity activity) {
        View btn = trialButton(activity);
        if (btn != null) btn.setVisibility(View.GONE);
    }

    /** Liga o botão ao FreeTrialHelper, que o mostra só quando há teste para este aparelho. */
    public static void onLoginScreen(Activity activity) {
        View btn = trialButton(activity);
        if (btn != null) FreeTrialHelper.bind(activity, btn);
    }

    /** Pedido recusado ou já usado neste aparelho: esconde o botão e avisa. */
    public static void onTrialUnavailable(final Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                hideTrialButton(activity);
                if (activity.isFinishing()) return;
                boolean used = AutomaticTestManager.Companion.getInstance(activity).hasUsedFreeTrialOnThisDevice();
                Toast.makeText(activity, used ? FreeTrialAlreadyUsedException.DEFAULT_MESSAGE
                        : AutomaticTestManager.MSG_UNAVAILABLE, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Boas-vindas do teste; ao continuar abre a tela principal pela trava de aparelhos. Se o login
     * do teste não ficou salvo, as credenciais vão para o formulário para o usuário entrar.
     */
    public static void onTrialActivated(final Activity activity, final String user, final String pass) {
        if (activity == null || activity.isFinishing()) return;
        hideTrialButton(activity);
        TrialRibbonOverlay.markTrialList(user);
        FreeTrialWelcomeOverlay.show(activity, new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) return;
                Session s = XPlayApp.instance.getPrefs().getSession();
                if (s != null && user.equals(s.getUsername())) {
                    DeviceSessionController.gateThenOpenMain(activity);
                    return;
                }
                setText(activity, "editUsername", user);
                setText(activity, "editPassword", pass);
            }
        });
    }

    private static View trialButton(Activity activity) {
        return find(activity, "buttonFreeTrial");
    }

    private static View find(Activity activity, String name) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static void setText(Activity activity, String name, String value) {
        View v = find(activity, name);
        if (v instanceof EditText) ((EditText) v).setText(value);
    }
}
