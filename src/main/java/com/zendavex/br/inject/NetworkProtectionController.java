/*
 * Builds a "Proteção de Rede" form inside the sideMenuPanelContent view: three DNS mode rows, a
 * proxy type toggle, four text fields, save and remove buttons, and a status line. Choosing a mode
 * goes to DnsProtectionEngine.setMode. Saving or removing the proxy goes to
 * StreamProxyEngine.apply or clear. The form is prefilled from the shared preferences named
 * DnsProtectionEngine.PREFS. show closes the other side panels and any earlier copy of this form
 * before adding a new one. hidePanel removes the form by tag and notifies ProfileHubController
 * once each time an open panel closes. prefetch restores the proxy and pre-resolves the session
 * server on one background thread.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Painel "Proteção de Rede" no painel do menu lateral: escolhe o modo de DNS que
 * {@link DnsProtectionEngine} usa nas URLs de stream e configura o proxy de {@link StreamProxyEngine}.
 */
public final class NetworkProtectionController {

    private static final String TAG = "XPlayNetProtect";
    /**
     * This class never sets this tag on a view; D-pad left on a button moves focus to the view
     * carrying it, if one exists.
     */
    private static final String TAG_ENTRY = "xplay_net_protect_entry";
    /**
     * Marks the form root, so hidePanel can find and remove every copy of it.
     */
    private static final String TAG_PANEL_ROOT = "xplay_net_protect_panel";
    /**
     * updateStatus finds the status line through this tag across the whole decor view.
     */
    private static final String TAG_STATUS = "xplay_net_protect_status";
    /**
     * MODES and MODE_LABELS pair up by index: row i shows label i, and updateStatus maps a mode
     * back to its label the same way.
     */
    private static final String[] MODES = {
            DnsProtectionEngine.MODE_OFF, DnsProtectionEngine.MODE_CLOUDFLARE, DnsProtectionEngine.MODE_GOOGLE};
    private static final String[] MODE_LABELS = {
            "Desligado (DNS do sistema)", "Cloudflare (DNS seguro)", "Google (DNS seguro)"};
    private static final int GRAD_START = 0xFF3B6CFF;
    private static final int GRAD_END = 0xFF9B3DFF;
    /**
     * A single thread, so prefetch tasks run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Volatile so readers on other threads see the latest value; it is set true at the end of show
     * and false in hidePanel.
     */
    private static volatile boolean panelOpen;
    /** Tipo de proxy escolhido no formulário: "http" ou "socks5". */
    private static String proxyType = "http";

    private NetworkProtectionController() { }

    public static boolean isPanelOpen() { return panelOpen; }

    /** Restaura o proxy salvo e pré-resolve o servidor da sessão (fora da thread de UI). */
    public static void prefetch(Activity activity) {
        if (activity == null) return;
        // Only the application context goes to the background task, so the task does not hold the
        // activity.
        final Context app = activity.getApplicationContext();
        IO.execute(() -> {
            try {
                // Restores the proxy first, then pre-resolves the server base only when a session
                // exists; any throwable is logged and dropped.
                StreamProxyEngine.restore(app);
                com.zendavex.br.data.Session s = new com.zendavex.br.data.Prefs(app).getSession();
                if (s != null) DnsProtectionEngine.prefetchUrl(app, s.getServerBase());
            } catch (Throwable t) {
                Log.w(TAG, "prefetch: " + t.getMessage());
            }
        });
    }

    public static void hidePanel(Activity activity) {
        // Notifies ProfileHubController only on a change from open to closed, so the hidePanel
        // call inside show does not report a close.
        boolean wasOpen = panelOpen;
        panelOpen = false;
        if (wasOpen) {
            try { ProfileHubController.onSideChildClosed(activity); } catch (Throwable ignored) {}
        }
        ViewGroup content = activity == null ? null : findPanelContent(activity);
        if (content == null) return;
        // Walks backwards, so removing index i does not shift children that have not been checked
        // yet.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (TAG_PANEL_ROOT.equals(content.getChildAt(i).getTag())) content.removeViewAt(i);
        }
    }

    /** Monta o formulário no painel do menu lateral, fechando os outros painéis antes. */
    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try { FavoriteTeamController.hidePanel(activity); } catch (Throwable ignored) {}
        try { PedidosController.hidePanel(activity); } catch (Throwable ignored) {}
        try { RenewOverlayController.hidePanel(activity); } catch (Throwable ignored) {}
        hidePanel(activity);
        final ViewGroup content = findPanelContent(activity);
        // With no side menu content the user gets a toast and nothing is built.
        if (content == null) {
            Toast.makeText(activity, "Abra o menu para usar a Proteção de Rede.", Toast.LENGTH_SHORT).show();
            return;
        }
        final float d = activity.getResources().getDisplayMetrics().density;
        TextView title = (TextView) findByName(activity, "txtSidePanelTitle");
        if (title != null) { title.setText("Proteção de Rede"); title.setVisibility(View.VISIBLE); }
        // Hides the side panel's default body, QR image and action button so only this form shows.
        for (String n : new String[]{"txtSidePanelBody", "imgSidePanelQr", "btnSidePanelAction"}) {
            View v = findByName(activity, n);
            if (v != null) v.setVisibility(View.GONE);
        }

        LinearLayout root = new LinearLayout(activity);
        root.setTag(TAG_PANEL_ROOT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(label(activity, "DNS usado para abrir os canais. O DNS seguro resolve o "
                + "endereço do servidor por HTTPS, fora do DNS da operadora.", 12, false));

        // Read once: it preselects a row and chooses the initial focus.
        final String current = DnsProtectionEngine.mode(activity);
        TextView focusFirst = null;
        for (int i = 0; i < MODES.length; i++) {
            final String mode = MODES[i];
            // The xplay_net_dns_ tag prefix is how the click handler tells mode rows apart from
            // the other siblings.
            TextView row = button(activity, MODE_LABELS[i], "xplay_net_dns_" + mode, d);
            row.setSelected(mode.equals(current));
            // Styled after setSelected, because style picks the gradient from isSelected.
            style(row, false, d);
            row.setOnClickListener(v -> {
                DnsProtectionEngine.setMode(activity, mode);
                // Changing the mode also stops DnsVpnService if it is running.
                try { if (DnsVpnService.isRunning()) DnsVpnService.stop(activity); } catch (Throwable ignored) {}
                ViewGroup parent = (ViewGroup) v.getParent();
                // Restyles every mode row so that only the clicked one stays selected, keeping
                // each row's focus border.
                for (int j = 0; j < parent.getChildCount(); j++) {
                    View c = parent.getChildAt(j);
                    if (c.getTag() instanceof String && ((String) c.getTag()).startsWith("xplay_net_dns_")) {
                        c.setSelected(c == v);
                        style((TextView) c, c.hasFocus(), d);
                    }
                }
                // After the change, prefetch runs again and the status line is refreshed.
                prefetch(activity);
                updateStatus(activity);
            });
            root.addView(row);
            // Focus goes to the first row, unless a row matches the current mode, which then wins;
            // with MODE_GOOGLE current, the third row gets focus.
            if (focusFirst == null || mode.equals(current)) focusFirst = row;
        }

        root.addView(label(activity, "Proxy para IPTV", 15, true));
        SharedPreferences p = activity.getApplicationContext()
                .getSharedPreferences(DnsProtectionEngine.PREFS, Context.MODE_PRIVATE);
        // Any saved type starting with "socks" becomes "socks5", and anything else becomes "http";
        // "socks4" would map to "socks5".
        proxyType = p.getString("proxy_type", "http").startsWith("socks") ? "socks5" : "http";
        final TextView type = button(activity, typeLabel(), "xplay_net_proxy_type", d);
        type.setOnClickListener(v -> {
            // Only flips the static field and the label; nothing is stored until Save is pressed.
            proxyType = "http".equals(proxyType) ? "socks5" : "http";
            ((TextView) v).setText(typeLabel());
        });
        root.addView(type);
        final EditText host = field(activity, "Endereço do proxy", p.getString("proxy_host", ""), InputType.TYPE_CLASS_TEXT, d);
        // A saved port of 0 or less shows as an empty field.
        int savedPort = p.getInt("proxy_port", 0);
        final EditText port = field(activity, "Porta", savedPort > 0 ? String.valueOf(savedPort) : "", InputType.TYPE_CLASS_NUMBER, d);
        final EditText user = field(activity, "Usuário (opcional)", p.getString("proxy_user", ""), InputType.TYPE_CLASS_TEXT, d);
        final EditText pass = field(activity, "Senha (opcional)", p.getString("proxy_pass", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, d);
        root.addView(host);
        root.addView(port);
        root.addView(user);
        root.addView(pass);
        TextView save = button(activity, "Salvar proxy", "xplay_net_proxy_save", d);
        save.setOnClickListener(v -> {
            int n;
            // An empty or non-numeric port becomes 0. apply is still called, and the toast depends
            // only on isActive afterwards.
            try { n = Integer.parseInt(port.getText().toString().trim()); } catch (NumberFormatException e) { n = 0; }
            StreamProxyEngine.apply(activity, true, proxyType, host.getText().toString(), n,
                    user.getText().toString(), pass.getText().toString());
            if (!StreamProxyEngine.isActive()) {
                Toast.makeText(activity, "Informe endereço e porta (1 a 65535) do proxy.", Toast.LENGTH_SHORT).show();
            }
            updateStatus(activity);
        });
        root.addView(save);
        TextView remove = button(activity, "Remover proxy", "xplay_net_proxy_clear", d);
        remove.setOnClickListener(v -> {
            StreamProxyEngine.clear(activity);
            updateStatus(activity);
        });
        root.addView(remove);
        TextView status = label(activity, "", 13, false);
        status.setTag(TAG_STATUS);
        root.addView(status);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(root, new ViewGroup.LayoutParams(-1, -2));
        panelOpen = true;
        // Runs after the root is added, because updateStatus finds the status line by tag in the
        // attached tree.
        updateStatus(activity);
        if (focusFirst != null) focusFirst.requestFocus();
    }

    private static void updateStatus(Activity activity) {
        View v = activity.getWindow().getDecorView().findViewWithTag(TAG_STATUS);
        if (!(v instanceof TextView)) return;
        String mode = DnsProtectionEngine.mode(activity);
        String dns = "Desligado";
        // A mode matching no entry keeps the "Desligado" text.
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(mode)) dns = MODE_LABELS[i];
        ((TextView) v).setText("DNS: " + dns + "\nProxy: "
                + (StreamProxyEngine.isActive() ? StreamProxyEngine.statusLine() : "desligado"));
    }

    private static String typeLabel() {
        return "Tipo: " + ("http".equals(proxyType) ? "HTTP" : "SOCKS5");
    }

    private static TextView label(Activity activity, String text, int sp, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(bold ? 0xFFFFFFFF : 0xFF8291B3);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, Math.round(8 * activity.getResources().getDisplayMetrics().density), 0, 0);
        return t;
    }

    /** Linha focável pelo D-pad: OK clica; ← volta à entrada do menu lateral. */
    private static TextView button(final Activity activity, String text, String tag, final float d) {
        TextView b = new TextView(activity);
        b.setTag(tag);
        b.setText(text);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setPadding(Math.round(14 * d), Math.round(9 * d), Math.round(14 * d), Math.round(9 * d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Math.round(6 * d);
        b.setLayoutParams(lp);
        style(b, false, d);
        b.setOnFocusChangeListener((v, hasFocus) -> style((TextView) v, hasFocus, d));
        b.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled; key-up events pass through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                v.performClick();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                View entry = activity.getWindow().getDecorView().findViewWithTag(TAG_ENTRY);
                if (entry != null) entry.requestFocus();
                // Left is consumed even when no entry view exists, so focus does not move
                // elsewhere.
                return true;
            }
            return false;
        });
        return b;
    }

    /** Selecionado: gradiente; com foco: borda de foco; demais: fundo escuro. */
    private static void style(TextView v, boolean focused, float d) {
        // Builds a new drawable on each call. Example at density 2: the border is 4 px with the
        // focus color when focused, otherwise 2 px dark.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * d);
        if (v.isSelected()) {
            bg.setColors(new int[]{GRAD_START, GRAD_END});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else {
            bg.setColor(0xFF1A2238);
        }
        bg.setStroke(Math.round((focused ? 2 : 1) * d), focused ? FocusTheme.FOCUS : 0xFF2A3555);
        v.setBackground(bg);
        v.setTextColor(0xFFFFFFFF);
    }

    private static EditText field(Activity activity, String hint, String value, int inputType, float d) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setText(value);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF667085);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * d);
        bg.setColor(0xFF1A2238);
        bg.setStroke(Math.round(d), 0xFF2A3555);
        e.setBackground(bg);
        e.setPadding(Math.round(12 * d), Math.round(8 * d), Math.round(12 * d), Math.round(8 * d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Math.round(6 * d);
        e.setLayoutParams(lp);
        return e;
    }

    private static ViewGroup findPanelContent(Activity activity) {
        View v = findByName(activity, "sideMenuPanelContent");
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private static View findByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // A name with no matching id resolves to 0 and yields null instead of a lookup.
        return id == 0 ? null : activity.findViewById(id);
    }
}
