/*
 * Gates adult categories behind a four-digit PIN in a host activity, reading its fields and
 * calling its methods by reflection and finding its views by resource name. onCategorySelected
 * parks an adult category that is not unlocked in pendingTarget and pendingPrevious, then opens
 * the gate dialog. The right PIN unlocks that one category id and replays the selection; cancel or
 * Back restores the previous highlight. The PIN lives in shared preferences with a default
 * fallback. When the side panel shows the PARENTAL action, change and reset buttons replace its
 * original button.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

// ==============================================================================
// CONTROLE PARENTAL — cancelar limpa seleção, Voltar fecha janela, foco TV
// ==============================================================================
public final class ParentalControlController {

    /**
     * The stored PIN lives in this preferences file under KEY_CUSTOM_PIN. getUserPin uses
     * DEFAULT_PIN when the stored value is missing or is not exactly PIN_LENGTH characters after
     * trimming.
     */
    private static final String PREFS = "xplay_parental_prefs";
    private static final String KEY_CUSTOM_PIN = "custom_pin";
    private static final String DEFAULT_PIN = "0000";
    /**
     * Compared only by the reset dialog. It opens the create-PIN flow and is never accepted by
     * verifyPin.
     */
    private static final String MASTER_PIN = "2017";
    private static final int PIN_LENGTH = 4;
    /**
     * The lock prefix carries a trailing space. stripLockPrefix also accepts the bare emoji
     * followed by any whitespace.
     */
    private static final String LOCK = "🔒 ";
    /**
     * Tags every button this class adds to the side panel, so removeTagged can strip them before a
     * rebuild and findFirstParentalButton can find them.
     */
    private static final String TAG_PARENTAL_BTN = "parental_menu_btn";

    /**
     * Posting through this handler defers focus changes and the replayed selection until the
     * current event and the dialog dismissal have been handled.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one unlocked category id per activity. Unlocking another adult category
     * replaces it, and choosing any non-adult category clears it. Weak keys let entries vanish
     * with the activity.
     */
    private static final WeakHashMap<Activity, String> unlockedCategoryId = new WeakHashMap<>();
    /**
     * The category waiting on the PIN. Set by onCategorySelected and cleared on a correct PIN, on
     * cancel or Back, or by the package runnables that read it.
     */
    static final WeakHashMap<Activity, Object> pendingTarget = new WeakHashMap<>();
    /** Categoria anterior selecionada antes de abrir o pedido de senha (fallback se cancelar). */
    static final WeakHashMap<Activity, Object> pendingPrevious = new WeakHashMap<>();
    /**
     * Tracks the dialog currently open per activity. Each show method calls dismissDialog first,
     * so opening a new dialog closes the earlier one.
     */
    private static final WeakHashMap<Activity, Dialog> activeDialog = new WeakHashMap<>();

    private ParentalControlController() {}

    public static void attach(Activity a) {}

    // ==============================================================================
    // CONTROLE PARENTAL (painel lateral)
    // Esconde a ação original do painel e adiciona os botões parentais no mesmo painel.
    // ==============================================================================

    /**
     * Chamado quando o painel lateral abre/atualiza.
     * A ação original do painel permanece oculta; os botões parentais recebem o foco.
     */
    public static void onParentalMenuOpened(Activity a) {
        // Order matters here. Buttons are rebuilt first so that the posted focus request in
        // focusParentalPanel has something to find. Every failure is swallowed.
        try {
            if (a == null || a.isFinishing()) return;
            refreshParentalMenuButtons(a);
            installPanelFocusRedirect(a);
            focusParentalPanel(a);
        } catch (Throwable ignored) {}
    }

    /** Painel parental focado: realinha corpo ao estado atual da senha. */
    public static void onParentalPanelFocused(Activity a) {
        try {
            if (a == null || a.isFinishing()) return;
            updateParentalPanelBody(a);
        } catch (Throwable ignored) {}
    }

    /** Redireciona foco do painel inteiro para o primeiro botão parental (TV). */
    static void installPanelFocusRedirect(final Activity a) {
        // The hook flag is stored only after the panel view is found. A call made before the panel
        // exists therefore retries on the next open instead of being skipped for good.
        if (panelFocusHook.containsKey(a)) return;
        // getIdentifier returns 0 when no resource has that name; findViewById is skipped in that
        // case.
        int id = a.getResources().getIdentifier("sideMenuPanel", "id", a.getPackageName());
        final View panel = id != 0 ? a.findViewById(id) : null;
        if (panel == null) return;
        panelFocusHook.put(a, Boolean.TRUE);
        panel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Focus is moved only while PARENTAL is the selected side action; for other
                // actions the panel keeps its normal focus behaviour.
                if (hasFocus && isParentalPanelActive(a)) {
                    focusParentalPanel(a);
                }
            }
        });
    }

    private static final WeakHashMap<Activity, Boolean> panelFocusHook = new WeakHashMap<>();

    /**
     * The panel state is checked again inside the posted runnable, because the selected action can
     * change between posting and running.
     */
    private static void focusParentalPanel(final Activity a) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (!isParentalPanelActive(a)) return;
                View first = findFirstParentalButton(a);
                if (first != null) first.requestFocus();
            }
        });
    }

    private static View findFirstParentalButton(Activity a) {
        LinearLayout content = findPanelContent(a);
        if (content == null) return null;
        // Returns the first tagged, focusable child in layout order. Since
        // refreshParentalMenuButtons inserts "Alterar Senha" before "Redefinir Senha", the change
        // button receives focus.
        for (int i = 0; i < content.getChildCount(); i++) {
            View c = content.getChildAt(i);
            if (TAG_PARENTAL_BTN.equals(c.getTag()) && c.isFocusable()) return c;
        }
        return null;
    }

    /** Conecta o foco DPAD dos botões parentais entre si e, à esquerda, à lista lateral. */
    private static void wireParentalFocusChain(Activity a, List<View> buttons) {
        // An empty list does nothing. If the side menu list id is not found, no links are set at
        // all, including up and down.
        if (buttons == null || buttons.isEmpty()) return;
        int menuId = a.getResources().getIdentifier("sideMenuList", "id", a.getPackageName());
        if (menuId == 0) return;
        // With two buttons [change, reset], change gets down = reset and reset gets up = change,
        // and both get left = the side menu list. The ids exist because compactActionView
        // generates them.
        for (int i = 0; i < buttons.size(); i++) {
            View b = buttons.get(i);
            b.setNextFocusLeftId(menuId);
            if (i > 0) b.setNextFocusUpId(buttons.get(i - 1).getId());
            if (i < buttons.size() - 1) b.setNextFocusDownId(buttons.get(i + 1).getId());
        }
    }

    /** Painel parental ativo quando a ação lateral selecionada é PARENTAL. */
    private static boolean isParentalPanelActive(Activity a) {
        // Reads the private field by reflection and compares its toString, so an enum constant
        // named PARENTAL or the plain string both match. A missing field or null value gives
        // false.
        Object action = getFieldQuiet(a, "selectedSideAction");
        if (action == null) return false;
        return "PARENTAL".equals(action.toString());
    }

    /** Localiza o container da sidebar. */
    private static LinearLayout findPanelContent(Activity a) {
        int id = a.getResources().getIdentifier("sideMenuPanelContent", "id", a.getPackageName());
        if (id == 0) return null;
        View v = a.findViewById(id);
        // Anything other than a LinearLayout yields null, and every caller then skips its work.
        return v instanceof LinearLayout ? (LinearLayout) v : null;
    }

    private static void removeTagged(LinearLayout content, String tag) {
        // Walks backwards so that removing a child does not shift the indices still to be visited.
        // For example, tagged children at 2 and 3 are removed as 3 and then 2.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View c = content.getChildAt(i);
            if (tag.equals(c.getTag())) {
                content.removeViewAt(i);
            }
        }
    }

    /**
     * Returns at once on a null activity. Otherwise removes only the tagged parental buttons,
     * leaving the original action's visibility as it is.
     */
    public static void clearParentalPanel(Activity a) {
        if (a == null) return;
        try {
            LinearLayout content = findPanelContent(a);
            if (content != null) removeTagged(content, TAG_PARENTAL_BTN);
        } catch (Throwable ignored) {}
    }

    private static void refreshParentalMenuButtons(final Activity a) {
        try {
            // Runs only while PARENTAL is selected. saveUserPin calls this too, so saving a PIN
            // outside that state leaves the panel untouched.
            if (!isParentalPanelActive(a)) return;

            LinearLayout content = findPanelContent(a);
            if (content == null) return;

            // Oculta a ação original do painel; os botões parentais entram no lugar dela.
            View old = a.findViewById(a.getResources().getIdentifier("btnSidePanelAction", "id", a.getPackageName()));
            if (old != null) old.setVisibility(View.GONE);

            // Clears the previous parental buttons before adding new ones, so repeated opens or
            // PIN saves never stack duplicates.
            removeTagged(content, TAG_PARENTAL_BTN);
            updateParentalPanelBody(a);

            // Buttons go where the hidden original action sits, otherwise at the end. If the
            // original is at index 3, change lands at 3, reset at 4, and the original moves to 5.
            int insertAt = content.getChildCount();
            if (old != null) {
                int idx = content.indexOfChild(old);
                if (idx >= 0) insertAt = idx;
            }

            List<View> actionsInOrder = new ArrayList<>();
            hasRegisteredPin(a);

            TextView changeBtn = sidePanelActionView(a, "Alterar Senha");
            changeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showChangePinDialog(a);
                }
            });
            // Top margins are 10 dp for the first button and 4 dp between the two. Both buttons
            // use the fixed 34 dp side-panel height.
            content.addView(changeBtn, insertAt, sidePanelButtonLp(a, 10));
            actionsInOrder.add(changeBtn);

            TextView resetBtn = sidePanelActionView(a, "Redefinir Senha");
            resetBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showResetPinDialog(a);
                }
            });
            content.addView(resetBtn, insertAt + 1, sidePanelButtonLp(a, 4));
            actionsInOrder.add(resetBtn);

            wireParentalFocusChain(a, actionsInOrder);
        } catch (Throwable ignored) {}
    }

    /** Texto do corpo do painel parental (senha padrão vs cadastrada). */
    private static void updateParentalPanelBody(Activity a) {
        // The text depends only on whether a valid stored PIN exists, not on the unlock state. A
        // missing body view leaves the text unchanged.
        int bodyId = a.getResources().getIdentifier("txtSidePanelBody", "id", a.getPackageName());
        final TextView body = bodyId != 0 ? (TextView) a.findViewById(bodyId) : null;
        if (body == null) return;
        if (hasRegisteredPin(a)) {
            body.setText("Categorias adultas protegidas.\nSenha personalizada ativa.");
        } else {
            body.setText("Categorias adultas protegidas.\nAltere a senha em \"Alterar Senha\" se quiser.");
        }
    }

    // ==============================================================================
    // HOOKS
    // ==============================================================================
    public static boolean onCategorySelected(Activity a, Object category) {
        // Returning true lets the caller go on with the selection. False means it is held until
        // the gate dialog resolves. Null arguments are let through.
        if (a == null || category == null) return true;
        String name = categoryName(category);
        String id = categoryId(category);
        // Moving to a non-adult category ends the unlock, so returning to an adult category asks
        // for the PIN again.
        if (!isAdultCategory(name)) {
            revokeSession(a);
            return true;
        }
        // Only the one unlocked id passes. A different adult category in the same activity opens
        // the gate again.
        if (isUnlocked(a, id)) return true;

        // The current selection is saved before the gate opens, so that cancelEntry can put the
        // highlight back.
        Object previous = getFieldQuiet(a, "selectedCategory");
        pendingPrevious.put(a, previous);
        pendingTarget.put(a, category);
        showGateDialog(a);
        return false;
    }

    /**
     * Used for channel listing. Non-adult categories always pass; an adult one passes only when
     * its id is the unlocked id for this activity.
     */
    public static boolean allowChannelList(Activity a, Object category) {
        if (a == null || category == null) return true;
        if (!isAdultCategory(categoryName(category))) return true;
        return isUnlocked(a, categoryId(category));
    }

    /**
     * Trims the input and requires exactly four characters equal to the stored or default PIN. "
     * 1234 " matches a stored "1234"; "123" never matches.
     */
    public static boolean verifyPin(Activity a, String input) {
        String pin = getUserPin(a);
        String typed = input != null ? input.trim() : "";
        return typed.length() == PIN_LENGTH && pin.equals(typed);
    }

    /**
     * Matches by substring on the upper-cased name with the lock prefix removed. Locale.ROOT keeps
     * the case mapping independent of the device language. "Filmes +18" matches on "+18"; null or
     * blank names are not adult.
     */
    public static boolean isAdultCategory(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        String u = stripLockPrefix(name).toUpperCase(Locale.ROOT);
        return u.contains("ADULT") || u.contains("ADULTO") || u.contains("XXX")
                || u.contains("+18") || u.contains("18+") || u.contains("EROTIC")
                || u.contains("ERÓTIC") || u.contains("PORN") || u.contains("SEXY")
                || u.contains("🔞");
    }

    /**
     * Non-adult names come back unchanged, with no trimming. An adult name without the prefix
     * comes back trimmed with LOCK in front, so "Adultos" becomes "🔒 Adultos". Names that already
     * carry the lock are returned as they are.
     */
    public static String displayCategoryName(String name) {
        if (name == null || name.isEmpty()) return name;
        String clean = stripLockPrefix(name.trim());
        if (!isAdultCategory(clean)) return name;
        if (name.startsWith(LOCK) || name.startsWith("🔒")) return name;
        return LOCK + clean;
    }

    // ==============================================================================
    // DIALOG 1º ACESSO
    // ==============================================================================
    static void showFirstAccessDialog(final Activity a, final Runnable whenDone) {
        // whenDone is handed to the create flow and runs only after a PIN is saved. Back or
        // dismissing this first dialog skips it.
        if (a.isFinishing()) return;
        dismissDialog(a);
        final Dialog dlg = newDialog(a);
        LinearLayout card = card(a);
        card.addView(title(a, "CONTROLE PARENTAL"));
        card.addView(body(a, "Você ainda não possui uma senha cadastrada.\n\n"
                + "Crie uma senha de 4 dígitos para proteger o conteúdo adulto."));
        final TextView createBtn = dialogActionView(a, "Criar Senha");
        card.addView(createBtn, dialogActionFullLp(a, 14));
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dlg.dismiss();
                runCreatePinFlow(a, whenDone, "Senha cadastrada com sucesso.");
            }
        });
        bindBackDismiss(dlg, a, null);
        dlg.setContentView(wrap(a, card));
        dlg.show();
        createBtn.requestFocus();
    }

    /**
     * A two-step flow on a single field: "new" takes a four-character PIN, and "confirm" must
     * repeat it exactly. A mismatch returns to "new" and clears the remembered value.
     */
    private static void runCreatePinFlow(final Activity a, final Runnable whenDone, final String successMsg) {
        if (a.isFinishing()) return;
        dismissDialog(a);
        final Dialog dlg = newDialog(a);
        LinearLayout card = card(a);
        final TextView heading = title(a, "Digite a nova senha");
        card.addView(heading);
        final EditText pass1 = pinField(a, "_ _ _ _");
        card.addView(pass1, fullWidth(a, 12));
        final TextView msg = errorView(a);
        card.addView(msg, fullWidth(a, 6));
        final TextView btn = dialogActionView(a, "Continuar");
        card.addView(btn, dialogActionFullLp(a, 12));
        // Single-element arrays give the click listener mutable state, since captured locals must
        // be effectively final.
        final String[] step = new String[]{"new"};
        final String[] temp = new String[]{""};
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                msg.setVisibility(View.GONE);
                if ("new".equals(step[0])) {
                    String s = text(pass1);
                    // The length is checked only in the first step. The confirm step only compares
                    // against temp, so a shorter confirmation just fails as a mismatch.
                    if (s.length() != 4) {
                        showError(msg, "Digite uma senha de 4 dígitos.");
                        return;
                    }
                    temp[0] = s;
                    step[0] = "confirm";
                    heading.setText("Confirme a senha");
                    pass1.setText("");
                    pass1.setHint("_ _ _ _");
                    btn.setText("Salvar");
                    pass1.requestFocus();
                    return;
                }
                String c = text(pass1);
                // For example, "1234" followed by "1243" shows the mismatch error and starts over
                // from the first step.
                if (!temp[0].equals(c)) {
                    showError(msg, "As senhas não conferem. Tente novamente.");
                    step[0] = "new";
                    heading.setText("Digite a nova senha");
                    pass1.setText("");
                    btn.setText("Continuar");
                    temp[0] = "";
                    pass1.requestFocus();
                    return;
                }
                // Saving also rebuilds the panel when it is active. Revoking afterwards means any
                // category unlocked under the old PIN must be entered again.
                saveUserPin(a, temp[0]);
                revokeSession(a);
                dlg.dismiss();
                toast(a, successMsg);
                // whenDone runs only on a successful save. Back or an outside dismiss ends the
                // flow without it.
                if (whenDone != null) whenDone.run();
            }
        });
        bindBackDismiss(dlg, a, null);
        dlg.setContentView(wrap(a, card));
        dlg.show();
        pass1.requestFocus();
    }

    // ==============================================================================
    // DIALOGS PARENTAL
    // ==============================================================================
    private static void showChangePinDialog(final Activity a) {
        // The current PIN is checked with verifyPin, so the default applies while no PIN has been
        // registered.
        if (a.isFinishing()) return;
        dismissDialog(a);
        final Dialog dlg = newDialog(a);
        LinearLayout card = card(a);
        card.addView(title(a, "Alterar Senha"));
        card.addView(body(a, "Digite a senha atual"));
        final EditText current = pinField(a, "Senha atual");
        final EditText newPass = pinField(a, "Nova senha");
        final EditText confirm = pinField(a, "Confirmar nova senha");
        card.addView(current, fullWidth(a, 8));
        card.addView(newPass, fullWidth(a, 8));
        card.addView(confirm, fullWidth(a, 8));
        final TextView msg = errorView(a);
        card.addView(msg, fullWidth(a, 6));
        TextView save = dialogActionView(a, "Salvar");
        card.addView(save, dialogActionFullLp(a, 10));
        TextView cancel = dialogActionView(a, "Cancelar");
        card.addView(cancel, dialogActionFullLp(a, 6));
        // Links DPAD up and down between the two actions. Their ids come from generateViewId in
        // compactActionView.
        wireDialogActionVertical(save, cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                msg.setVisibility(View.GONE);
                if (!verifyPin(a, text(current))) {
                    showError(msg, "Senha atual incorreta.");
                    return;
                }
                String np = text(newPass);
                String cf = text(confirm);
                // The field's LengthFilter caps input at four characters, so this check rejects
                // shorter entries such as "12".
                if (np.length() != 4) {
                    showError(msg, "Nova senha deve ter 4 dígitos.");
                    return;
                }
                if (!np.equals(cf)) {
                    showError(msg, "Confirmação não confere.");
                    return;
                }
                saveUserPin(a, np);
                revokeSession(a);
                dlg.dismiss();
                toast(a, "Senha alterada com sucesso.");
            }
        });
        bindBackDismiss(dlg, a, null);
        dlg.setContentView(wrap(a, card));
        dlg.show();
        current.requestFocus();
    }

    private static void showResetPinDialog(final Activity a) {
        if (a.isFinishing()) return;
        dismissDialog(a);
        final Dialog dlg = newDialog(a);
        LinearLayout card = card(a);
        card.addView(title(a, "Redefinir Senha"));
        card.addView(body(a, "Caso tenha esquecido sua senha, digite a senha mestre para criar uma nova."));
        final EditText master = pinField(a, "Senha Mestre");
        card.addView(master, fullWidth(a, 10));
        final TextView msg = errorView(a);
        card.addView(msg, fullWidth(a, 6));
        TextView cont = dialogActionView(a, "Continuar");
        card.addView(cont, dialogActionFullLp(a, 10));
        TextView cancel = dialogActionView(a, "Cancelar");
        card.addView(cancel, dialogActionFullLp(a, 6));
        wireDialogActionVertical(cont, cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        cont.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                msg.setVisibility(View.GONE);
                // The trimmed input must equal MASTER_PIN exactly. On success the create flow runs
                // with no callback, and the old PIN stays in place until a new one is saved.
                if (!MASTER_PIN.equals(text(master))) {
                    showError(msg, "Senha mestre incorreta.");
                    return;
                }
                dlg.dismiss();
                runCreatePinFlow(a, null, "Nova senha cadastrada com sucesso.");
            }
        });
        bindBackDismiss(dlg, a, null);
        dlg.setContentView(wrap(a, card));
        dlg.show();
        master.requestFocus();
    }

    // ==============================================================================
    // CONTROLE PARENTAL — senha 0000 padrão ou senha cadastrada pelo usuário
    // ==============================================================================
    static void showGateDialog(final Activity a) {
        // Expects pendingTarget to hold the category. onCategorySelected stores it just before
        // calling this method.
        if (a.isFinishing()) return;
        dismissDialog(a);
        final Dialog dlg = newDialog(a);
        LinearLayout card = card(a);
        card.addView(title(a, "CONTROLE PARENTAL"));
        card.addView(body(a, "Digite a senha para acessar o conteúdo adulto."));

        final EditText pin = pinField(a, "_ _ _ _");
        card.addView(pin, fullWidth(a, 12));
        final TextView msg = errorView(a);
        card.addView(msg, fullWidth(a, 6));
        final TextView btnEntrar = dialogActionView(a, "Entrar");
        card.addView(btnEntrar, dialogActionFullLp(a, 12));
        final TextView btnCancelar = dialogActionView(a, "Cancelar");
        card.addView(btnCancelar, dialogActionFullLp(a, 6));

        wireDialogActionVertical(btnEntrar, btnCancelar);
        ParentalGateFocus.bind(pin, btnEntrar, btnCancelar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismisses first, then clears both pending entries and restores the previous
                // highlight.
                dlg.dismiss();
                cancelEntry(a);
            }
        });

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A wrong PIN keeps the dialog open and the pending entries in place, so the user
                // can retry.
                if (!verifyPin(a, text(pin))) {
                    showError(msg, "Senha incorreta.");
                    pin.requestFocus();
                    return;
                }
                // Both pending entries are cleared before proceeding. If the target is already
                // gone, the dialog simply closes without unlocking anything.
                Object target = pendingTarget.remove(a);
                pendingPrevious.remove(a);
                if (target == null) {
                    dlg.dismiss();
                    return;
                }
                // Unlocking comes before the replay, so checks through isUnlocked for this id,
                // such as allowChannelList, pass afterwards.
                unlockCategory(a, categoryId(target));
                dlg.dismiss();
                proceedCategorySelection(a, target);
            }
        });

        Runnable onBack = new Runnable() {
            @Override public void run() { cancelEntry(a); }
        };
        // Back on the gate cancels the entry the same way as the Cancel button, then dismisses the
        // dialog.
        bindBackDismiss(dlg, a, onBack);
        ParentalGateFocus.installBack(dlg, onBack);

        dlg.setContentView(wrap(a, card));
        dlg.show();
        ParentalGateFocus.focusPin();
    }

    // ==============================================================================
    // CANCEL / SESSÃO / PIN
    // ==============================================================================

    /** Cancelar a entrada: categoria adulta não selecionada, volta o destaque anterior. */
    private static void cancelEntry(Activity a) {
        // When previous is null, highlightCategory falls back to index 0, so the first category
        // row becomes highlighted.
        pendingTarget.remove(a);
        Object previous = pendingPrevious.remove(a);
        revertCategoryHighlight(a, previous);
    }

    private static void unlockCategory(Activity a, String id) {
        // A null or empty id is not stored, so a category without an id never counts as unlocked.
        if (id != null && !id.isEmpty()) unlockedCategoryId.put(a, id);
    }

    private static void revokeSession(Activity a) {
        unlockedCategoryId.remove(a);
    }

    private static boolean isUnlocked(Activity a, String id) {
        // A null or empty id is never treated as unlocked, even when the stored entry is missing.
        return id != null && !id.isEmpty() && id.equals(unlockedCategoryId.get(a));
    }

    private static boolean hasRegisteredPin(Activity a) {
        String saved = prefs(a).getString(KEY_CUSTOM_PIN, "");
        // A PIN counts as registered only when the stored value is exactly four characters after
        // trimming. The empty default gives false.
        return saved != null && saved.trim().length() == PIN_LENGTH;
    }

    private static String getUserPin(Activity a) {
        String saved = prefs(a).getString(KEY_CUSTOM_PIN, "");
        if (saved != null) {
            String t = saved.trim();
            if (t.length() == PIN_LENGTH) return t;
        }
        // Covers a missing value and any stored value whose trimmed length is not four.
        return DEFAULT_PIN;
    }

    private static void saveUserPin(Activity a, String pin) {
        // apply() writes asynchronously, but later reads in this process already see the new
        // value. The PIN is stored trimmed.
        prefs(a).edit().putString(KEY_CUSTOM_PIN, pin.trim()).apply();
        refreshParentalMenuButtons(a);
    }

    private static SharedPreferences prefs(Activity a) {
        // The application context is used so that every activity reads the same preferences file.
        return a.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ==============================================================================
    // PROCEED / HIGHLIGHT / DIALOG
    // ==============================================================================
    private static void proceedCategorySelection(final Activity a, final Object category) {
        // Posted so that the replay runs after the gate dialog's dismissal has been processed.
        if (a == null || category == null || a.isFinishing()) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                // VOD category references are handed to VodParentalGate, and the reflection path
                // below is skipped for them.
                if (category instanceof VodCatRef) {
                    VodParentalGate.proceedSelection(a, (VodCatRef) category);
                    return;
                }
                try {
                    // Every step goes through reflection on the host activity class. The first
                    // failure stops all later steps without a message.
                    Class<?> ma = Class.forName("com.zendavex.br.ui.MainActivity");
                    Class<?> uiCat = Class.forName("com.zendavex.br.data.UiCategory");
                    // Sets the selection field directly rather than selecting again, so
                    // onCategorySelected is not re-entered for this category.
                    java.lang.reflect.Field setCat = ma.getDeclaredField("selectedCategory");
                    setCat.setAccessible(true);
                    setCat.set(a, category);

                    Method getPrefs = ma.getMethod("getPrefs");
                    Object prefsObj = getPrefs.invoke(a);

                    String catId = categoryId(category);
                    // Prefers the current stream's id when it is positive, then a positive saved
                    // id, otherwise null. A current id of 0 falls through to the saved value.
                    Integer lastStream = null;

                    Object stream = getFieldQuiet(a, "currentStream");
                    if (stream != null) {
                        Object sid = invoke(stream, "getStreamId");
                        if (sid instanceof Number && ((Number) sid).intValue() > 0) {
                            lastStream = Integer.valueOf(((Number) sid).intValue());
                        }
                    }
                    if (lastStream == null && prefsObj != null) {
                        Object saved = invoke(prefsObj, "getLastStreamId");
                        if (saved instanceof Number && ((Number) saved).intValue() > 0) {
                            lastStream = Integer.valueOf(((Number) saved).intValue());
                        }
                    }
                    if (prefsObj != null) {
                        Method saveLast = prefsObj.getClass().getMethod("saveLastSelection", String.class, Integer.class);
                        // Persists the category id together with the chosen stream id. null is
                        // passed when neither source gave a positive id.
                        saveLast.invoke(prefsObj, catId, lastStream);
                    }

                    // The highlight is updated before the channel list is refreshed and focus
                    // returns to the channels.
                    highlightCategory(a, category);

                    Method refresh = ma.getDeclaredMethod("refreshChannelsForCategory", uiCat);
                    refresh.setAccessible(true);
                    refresh.invoke(a, category);

                    Method restoreFocus = ma.getDeclaredMethod("restoreFocusToChannels");
                    restoreFocus.setAccessible(true);
                    restoreFocus.invoke(a);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Destaca na UI sem disparar outra senha (usado após a seleção liberada ou no cancel). */
    private static void highlightCategory(Activity a, Object category) {
        try {
            Object adapter = getFieldQuiet(a, "categoryAdapter");
            if (adapter == null) return;
            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) getField(adapter, "items");
            if (items == null || items.isEmpty()) return;

            // Stays 0 when category is null or its id matches no item, which highlights the first
            // row.
            int newIndex = 0;
            if (category != null) {
                String catId = categoryId(category);
                for (int i = 0; i < items.size(); i++) {
                    // categoryId never returns null (it falls back to ""), so calling equals on
                    // catId cannot throw here.
                    if (catId.equals(categoryId(items.get(i)))) {
                        newIndex = i;
                        break;
                    }
                }
            }
            // getIntField and setIntField look only at the adapter's own class, unlike getField,
            // which also searches superclasses.
            int oldIndex = getIntField(adapter, "selectedIndex");
            setIntField(adapter, "selectedIndex", newIndex);

            Method notifyChanged = adapter.getClass().getMethod("notifyItemChanged", int.class, Object.class);
            // The old row is refreshed only when it was a valid, different index. Both calls pass
            // the "selection" payload, so rows are rebound partially.
            if (oldIndex >= 0 && oldIndex != newIndex) {
                notifyChanged.invoke(adapter, oldIndex, "selection");
            }
            notifyChanged.invoke(adapter, newIndex, "selection");
        } catch (Throwable ignored) {}
    }

    /** Cancelar: “desfaz” seleção — mostra categoria anterior marcada. */
    private static void revertCategoryHighlight(Activity a, Object previous) {
        highlightCategory(a, previous);
    }

    /**
     * The dialog is registered as active before it is shown. Its dismiss listener removes the
     * activity's entry, whatever dialog that entry holds at the time.
     */
    private static Dialog newDialog(final Activity a) {
        Dialog dlg = new Dialog(a);
        activeDialog.put(a, dlg);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(true);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // A transparent, full-screen window lets the dimmed root from wrap cover the whole
            // screen, with the card centred on it.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                activeDialog.remove(a);
            }
        });
        return dlg;
    }

    /** Voltar no controle/teclado fecha o diálogo. */
    private static void bindBackDismiss(final Dialog dlg, final Activity a, final Runnable onBack) {
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of Back is handled, so a single press acts once. The event is
                // consumed, and onBack runs before the dismissal.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (onBack != null) onBack.run();
                dialog.dismiss();
                return true;
            }
        });
    }

    private static void dismissDialog(Activity a) {
        Dialog old = activeDialog.remove(a);
        // Removes the tracked dialog and dismisses it only if it is still showing.
        if (old != null && old.isShowing()) old.dismiss();
    }

    private static TextView errorView(Activity a) {
        // The error view stays hidden until showError sets its text and makes it visible.
        TextView t = body(a, "");
        t.setTextColor(0xFFFF6B6B);
        t.setVisibility(View.GONE);
        return t;
    }

    // ==============================================================================
    // HELPERS
    // ==============================================================================
    private static String categoryId(Object cat) {
        // Calls a public no-argument getId. A missing method, a failure or a null result all give
        // "".
        if (cat == null) return "";
        try {
            Object id = invoke(cat, "getId");
            return id != null ? id.toString() : "";
        } catch (Throwable t) { return ""; }
    }

    private static String categoryName(Object cat) {
        if (cat == null) return "";
        try {
            Object n = invoke(cat, "getName");
            return n != null ? n.toString() : "";
        } catch (Throwable t) { return ""; }
    }

    private static String stripLockPrefix(String name) {
        if (name.startsWith(LOCK)) return name.substring(LOCK.length()).trim();
        // Handles the emoji without the exact LOCK spacing; the regex removes the emoji and any
        // whitespace that follows it.
        if (name.startsWith("🔒")) return name.replaceFirst("^🔒\\s*", "").trim();
        return name;
    }

    private static void toast(Activity a, String msg) {
        try {
            // The message goes through the host activity's public toast method. Failures are
            // dropped, so the message may simply not appear.
            Class<?> ma = Class.forName("com.zendavex.br.ui.MainActivity");
            Method toast = ma.getMethod("toast", String.class);
            toast.invoke(a, msg);
        } catch (Throwable ignored) {}
    }

    private static Object getFieldQuiet(Object obj, String name) {
        // Turns every failure into null, including a null obj.
        try { return getField(obj, name); } catch (Throwable ignored) { return null; }
    }

    /**
     * Walks up the class chain until a class declares the field. It returns null when none does,
     * and access errors are thrown.
     */
    private static Object getField(Object obj, String name) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return null;
    }

    private static int getIntField(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(obj);
    }

    private static void setIntField(Object obj, String name, int value) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(obj, value);
    }

    /**
     * Uses getMethod, so only public no-argument methods, including inherited ones, can be
     * reached.
     */
    private static Object invoke(Object obj, String method) throws Exception {
        Method m = obj.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(obj);
    }

    // --- UI ---
    private static FrameLayout wrap(Activity a, View card) {
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xCC000000);
        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    private static LinearLayout card(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg(a));
        int p = dp(a, 16);
        card.setPadding(p, p, p, p);
        // The card is 44% of the screen width: 1920 px gives Math.round(844.8) = 845.
        int w = Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.44f);
        card.setLayoutParams(new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private static TextView title(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        return t;
    }

    private static TextView body(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(0xFFB3BDD4);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    private static EditText pinField(Activity a, String hint) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0x88FFFFFF);
        e.setGravity(Gravity.CENTER);
        // Numeric password input together with a four-character LengthFilter. Anything longer than
        // four characters cannot be typed.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        e.setBackground(fieldBg(a));
        e.setPadding(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8));
        e.setFocusable(true);
        e.setFocusableInTouchMode(true);
        return e;
    }

    private static TextView compactActionView(final Activity a, String label, boolean startGravity) {
        TextView action = new TextView(a);
        // The generated id is needed so that setNextFocus*Id calls can link these buttons.
        action.setId(View.generateViewId());
        action.setText(label);
        action.setTextColor(colorRes(a, "text_primary", Color.WHITE));
        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setGravity(startGravity ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER);
        action.setIncludeFontPadding(false);
        action.setSingleLine(true);
        action.setEllipsize(TextUtils.TruncateAt.END);
        // Text size and side padding come from the "_8sdp" dimen. When that resource is missing,
        // dimenPx returns 28 dp for both.
        action.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(a, "_8sdp"));
        action.setPadding(dimenPx(a, "_8sdp"), 0, dimenPx(a, "_8sdp"), 0);
        action.setFocusable(true);
        action.setFocusableInTouchMode(true);
        action.setClickable(true);
        // Tries the "bg_scroll_tv_item" drawable first, then "bg_dialog_btn". If neither exists,
        // no background is set.
        int bgId = a.getResources().getIdentifier("bg_scroll_tv_item", "drawable", a.getPackageName());
        if (bgId == 0) {
            bgId = a.getResources().getIdentifier("bg_dialog_btn", "drawable", a.getPackageName());
        }
        if (bgId != 0) {
            action.setBackgroundResource(bgId);
        }
        // Clears any background tint and state list animator, so the drawable found above is shown
        // as it is.
        action.setBackgroundTintList(null);
        action.setStateListAnimator(null);
        return action;
    }

    /** Botão de ação centralizado dos diálogos de senha. */
    private static TextView dialogActionView(final Activity a, String label) {
        return compactActionView(a, label, false);
    }

    /**
     * Same shape as sidePanelButtonLp: full width, a fixed 34 dp height and a variable top margin.
     */
    private static LinearLayout.LayoutParams dialogActionFullLp(Activity a, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sidePanelActionHeight(a));
        lp.topMargin = dp(a, topDp);
        return lp;
    }

    private static void wireDialogActionVertical(TextView upButton, TextView downButton) {
        upButton.setNextFocusDownId(downButton.getId());
        downButton.setNextFocusUpId(upButton.getId());
    }

    /** Botão do painel lateral (bg_scroll_tv_item), marcado com a tag parental. */
    private static TextView sidePanelActionView(final Activity a, String label) {
        TextView action = compactActionView(a, label, true);
        action.setTag(TAG_PARENTAL_BTN);
        return action;
    }

    private static LinearLayout.LayoutParams sidePanelButtonLp(Activity a, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sidePanelActionHeight(a));
        lp.topMargin = dp(a, topDp);
        return lp;
    }

    private static int sidePanelActionHeight(Activity a) {
        // Converts 34 dp to pixels; at density 2.0 this is 68 px.
        return Math.round(34f * a.getResources().getDisplayMetrics().density);
    }

    private static int dimenPx(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "dimen", a.getPackageName());
        // A missing dimen falls back to 28 dp instead of failing.
        if (id == 0) return dp(a, 28);
        return a.getResources().getDimensionPixelSize(id);
    }

    private static int colorRes(Activity a, String name, int fallback) {
        int id = a.getResources().getIdentifier(name, "color", a.getPackageName());
        if (id == 0) return fallback;
        // From API 23, colors are read through the activity theme; older versions use the
        // theme-less call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return a.getResources().getColor(id, a.getTheme());
        }
        return a.getResources().getColor(id);
    }

    private static LinearLayout.LayoutParams fullWidth(Activity a, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, topDp);
        return lp;
    }

    private static void showError(TextView msg, String text) {
        msg.setText(text);
        msg.setVisibility(View.VISIBLE);
    }

    private static String text(EditText e) {
        // Trims the text, so surrounding spaces never reach the PIN checks.
        return e.getText() != null ? e.getText().toString().trim() : "";
    }

    private static int dp(Activity a, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 is 24 px.
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable cardBg(Activity a) {
        GradientDrawable d = new GradientDrawable();
        // Colors are ARGB: a mostly opaque card fill with a faint outline 1 dp wide.
        d.setColor(0xF21A2038);
        d.setCornerRadius(dp(a, 10));
        d.setStroke(dp(a, 1), 0x335A6FA8);
        return d;
    }

    private static GradientDrawable fieldBg(Activity a) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF252C45);
        d.setCornerRadius(dp(a, 6));
        d.setStroke(dp(a, 1), 0x44FFFFFF);
        return d;
    }
}
