/*
 * Adds a "Pedidos" row to the side menu rail, directly after the favorite-team row, and builds a
 * request form inside the existing side panel when that row is chosen. The form has two type
 * chips, a text field and a send button, and the send button posts the request on a background
 * thread. The views are not kept in fields: each step finds them again by string tag in the
 * window's view tree. A global layout watch keeps the rail row in place, and a global focus watch
 * decides when D-pad focus leaving the form should close the panel or pull focus back. panelOpen,
 * selectedType and suppressHideUntilMs are static and shared by all of these callbacks.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Painel "Pedidos" no menu lateral.
 * Cria entrada no rail logo após a do time favorito e um formulário no painel existente.
 *
 * Navegação:
 * - OK confirma o chip Canal / Filmes e Séries; seta baixo no campo vai ao Enviar.
 * - Enviar: o painel não fecha pelo IME/foco.
 * - Seta ← / voltar do campo volta ao menu lateral (rail).
 */
public final class PedidosController {

    /**
     * Log tag for warnings and errors from this class.
     */
    private static final String TAG = "XPlayPedidos";
    /**
     * Tag of the rail row; it starts with "xplay_" and ends with "_entry", the pattern findRailRow
     * uses to recognise rail rows.
     */
    private static final String TAG_ENTRY = "xplay_pedidos_entry";
    /**
     * Tag of the form's root layout; isInsidePanel and clearPanel use it to find every view that
     * belongs to the form.
     */
    private static final String TAG_PANEL_ROOT = "xplay_pedidos_panel";
    /**
     * Tags for the form's own views. The key and click handlers look them up again with findTagged
     * on each use.
     */
    private static final String TAG_INPUT = "xplay_pedidos_input";
    private static final String TAG_TYPE_CANAL = "xplay_pedidos_type_canal";
    private static final String TAG_TYPE_FILME = "xplay_pedidos_type_filme";
    private static final String TAG_SEND = "xplay_pedidos_send";
    private static final String TAG_STATUS = "xplay_pedidos_status";

    /**
     * Main-thread handler; every view change and delayed focus check is posted through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so send requests run one at a time in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Blue-to-purple gradient shared by selected chips, the send button and the focused rail row.
     */
    private static final int GRAD_START = 0xFF3B6CFF;
    private static final int GRAD_END = 0xFF9B3DFF;
    private static final int TEXT_MUTED = 0xFF8291B3;

    /**
     * Volatile because delayed runnables and listeners read it later. show sets it to true only
     * after the panel layout is locked, and hidePanel or a failed show sets it back to false.
     */
    private static volatile boolean panelOpen;
    /**
     * Each flag, together with the activity it was set for, keeps its watcher from being installed
     * twice on the same activity. It is set before the install and reset to false only if the
     * install throws.
     */
    private static boolean menuWatchInstalled;
    private static boolean railWatchInstalled;
    private static WeakReference<Activity> menuWatchActivity;
    private static WeakReference<Activity> railWatchActivity;

    /**
     * Holds "" when no type is chosen, or "canal" or "filme". show resets it and so does a
     * successful send.
     */
    private static String selectedType = "";

    /** Até este instante, mudanças de foco global não fecham o painel. */
    private static long suppressHideUntilMs;

    private PedidosController() {}

    public static boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * Installs the layout watch at once, then inserts the rail row 1.2 s later on the main thread.
     * The ViewTreeObserver callback also re-inserts the row whenever the side menu is visible.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        installMenuWatch(activity);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    ensureMenuEntry(activity);
                } catch (Throwable ignored) {
                }
            }
        }, 1200L);
    }

    /**
     * Clears the flag first, so any queued focus runnable that checks panelOpen does nothing. The
     * profile hub is notified even when activity is null; only the view clean-up needs the
     * activity.
     */
    public static void hidePanel(final Activity activity) {
        panelOpen = false;
        try {
            ProfileHubController.onSideChildClosed(activity);
        } catch (Throwable ignored) {
        }
        if (activity == null) return;
        try {
            clearPanel(activity);
            lockPanelLayout(activity, false);
        } catch (Throwable t) {
            Log.w(TAG, "hidePanel", t);
        }
    }

    /**
     * Closes the other side panels first so only one form occupies the panel content. It then
     * makes sure the rail row and the focus watch exist and rebuilds the form from scratch.
     */
    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            FavoriteTeamController.hidePanel(activity);
        } catch (Throwable ignored) {
        }
        try {
            NetworkProtectionController.hidePanel(activity);
        } catch (Throwable ignored) {
        }
        try {
            RenewOverlayController.hidePanel(activity);
        } catch (Throwable ignored) {
        }
        try {
            ensureMenuEntry(activity);
            installSideMenuWatch(activity);

            final ViewGroup panelContent = findPanelContent(activity);
            // The panel content view is found by resource name. If it is not in the current
            // layout, the user gets a toast and panelOpen stays false.
            if (panelContent == null) {
                Toast.makeText(activity, "Abra o Perfil para usar Pedidos.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Removes any form left from an earlier show, so forms never stack. It must run before
            // the new root is added.
            clearPanel(activity);
            lockPanelLayout(activity, true);
            panelOpen = true;

            // All sizes are dp values multiplied by the screen density. For example, with density
            // 2.0 the 10 dp padding becomes 20 px.
            final float d = activity.getResources().getDisplayMetrics().density;
            final LinearLayout root = new LinearLayout(activity);
            root.setTag(TAG_PANEL_ROOT);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(Math.round(10 * d), Math.round(6 * d), Math.round(10 * d), Math.round(10 * d));

            TextView hint = new TextView(activity);
            hint.setText("Escolha Canal ou Filmes e Séries e digite o nome.");
            hint.setTextColor(TEXT_MUTED);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // In LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
            hintLp.bottomMargin = Math.round(10 * d);
            root.addView(hint, hintLp);

            // Chips Canal / Filmes e Séries
            LinearLayout typeRow = new LinearLayout(activity);
            typeRow.setOrientation(LinearLayout.HORIZONTAL);
            typeRow.setGravity(Gravity.CENTER_VERTICAL);
            // Both chips start unselected, so a request cannot reuse the type chosen the last time
            // the form was open.
            selectedType = "";

            final TextView chipCanal = makeTypeChip(activity, TAG_TYPE_CANAL, "Canal", false, d);
            typeRow.addView(chipCanal);
            View spacer = new View(activity);
            spacer.setFocusable(false);
            // Fixed 8 dp gap between the chips. It is not focusable, so D-pad moves skip it.
            typeRow.addView(spacer, new LinearLayout.LayoutParams(Math.round(8 * d), 1));
            final TextView chipFilme = makeTypeChip(activity, TAG_TYPE_FILME, "Filmes e Séries", false, d);
            typeRow.addView(chipFilme);

            LinearLayout.LayoutParams typeLp = new LinearLayout.LayoutParams(-1, -2);
            typeLp.bottomMargin = Math.round(10 * d);
            root.addView(typeRow, typeLp);

            final EditText input = new EditText(activity);
            input.setTag(TAG_INPUT);
            input.setHint("Nome do canal, filme ou série");
            input.setHintTextColor(0xFF667085);
            input.setTextColor(0xFFFFFFFF);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            input.setSingleLine(true);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Caps the typed name at 160 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
            input.setPadding(Math.round(12 * d), Math.round(10 * d), Math.round(12 * d), Math.round(10 * d));
            GradientDrawable inputBg = new GradientDrawable();
            inputBg.setCornerRadius(10 * d);
            inputBg.setColor(0xFF1A2238);
            inputBg.setStroke(Math.round(1 * d), 0xFF2A3555);
            input.setBackground(inputBg);
            root.addView(input, new LinearLayout.LayoutParams(-1, -2));

            final TextView send = makeActionButton(activity, TAG_SEND, "Enviar", d);
            LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(-2, -2);
            sendLp.topMargin = Math.round(10 * d);
            sendLp.bottomMargin = Math.round(10 * d);
            sendLp.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(send, sendLp);

            // Ids are generated at run time so that the explicit next-focus links below can refer
            // to these views.
            final int idCanal = View.generateViewId();
            final int idFilme = View.generateViewId();
            final int idInput = View.generateViewId();
            final int idSend = View.generateViewId();
            chipCanal.setId(idCanal);
            chipFilme.setId(idFilme);
            input.setId(idInput);
            send.setId(idSend);

            chipCanal.setNextFocusDownId(idInput);
            chipFilme.setNextFocusDownId(idInput);
            // A link that points back to the view itself keeps focus where it is. Up on the chips,
            // right on Filmes and down or right on Enviar therefore cannot carry focus out of the
            // form.
            chipCanal.setNextFocusUpId(idCanal);
            chipFilme.setNextFocusUpId(idFilme);
            chipCanal.setNextFocusRightId(idFilme);
            chipFilme.setNextFocusLeftId(idCanal);
            chipFilme.setNextFocusRightId(idFilme);
            input.setNextFocusUpId(idCanal);
            input.setNextFocusDownId(idSend);
            input.setNextFocusRightId(idInput);
            send.setNextFocusUpId(idInput);
            send.setNextFocusDownId(idSend);
            send.setNextFocusRightId(idSend);

            // ← nos campos volta à entrada Pedidos no rail
            View entryAnchor = findTagged(activity, TAG_ENTRY);
            if (entryAnchor != null) {
                // The rail row may have no id. One is assigned so that left from the Canal chip,
                // the field and Enviar can target it.
                if (entryAnchor.getId() == View.NO_ID) entryAnchor.setId(View.generateViewId());
                int entryId = entryAnchor.getId();
                chipCanal.setNextFocusLeftId(entryId);
                input.setNextFocusLeftId(entryId);
                send.setNextFocusLeftId(entryId);
            }

            final TextView status = new TextView(activity);
            status.setTag(TAG_STATUS);
            // Não focável.
            status.setFocusable(false);
            status.setGravity(Gravity.CENTER_HORIZONTAL);
            // Hidden until submit shows either progress or the result.
            status.setVisibility(View.GONE);
            status.setTextColor(0xFFFFFFFF);
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            status.setLineSpacing(0, 1.25f);
            LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-1, -2);
            statusLp.topMargin = Math.round(8 * d);
            root.addView(status, statusLp);

            // Foco pode descer livremente dentro do form (chips/input/enviar).
            root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            panelContent.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            send.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    submit(activity, input);
                }
            });
            // Only ACTION_DOWN is handled; the matching key-up falls through. Centre or Enter
            // clicks the button, which calls submit.
            send.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        v.performClick();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        try {
                            input.requestFocus();
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusPedidosRail(activity);
                        return true;
                    }
                    // Down and right are consumed so the system focus search cannot move focus out
                    // of the panel.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Consumir — evita mover foco / fechar painel
                        return true;
                    }
                    return false;
                }
            });

            input.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    // Down hides the keyboard and moves to Enviar through focusSendKeepPanel. That
                    // opens the time window in which the focus watch will not close the panel.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        hideIme(activity, input);
                        focusSendKeepPanel(activity, send);
                        return true;
                    }
                    // Back closes the panel and returns focus to the Pedidos rail row.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideIme(activity, input);
                        hidePanel(activity);
                        focusPedidosRail(activity);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        hideIme(activity, input);
                        // Up goes back to the selected chip. With "" the first line picks
                        // chipFilme, but the next line replaces it with chipCanal, so Canal is the
                        // default.
                        View toChip = "canal".equals(selectedType) ? chipCanal : chipFilme;
                        if (selectedType == null || selectedType.isEmpty()) toChip = chipCanal;
                        toChip.requestFocus();
                        return true;
                    }
                    // Left leaves the panel open; only focus moves to the rail.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Volta ao rail: fecha teclado, painel continua; foco no menu lateral.
                        hideIme(activity, input);
                        focusPedidosRail(activity);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return true;
                    }
                    return false;
                }
            });
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Every listed action, including UNSPECIFIED, only moves focus to Enviar and
                    // never sends. Sending always needs a press on the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        hideIme(activity, input);
                        focusSendKeepPanel(activity, send);
                        return true;
                    }
                    return false;
                }
            });

            // Estado inicial: nenhum tipo escolhido; foco primeiro no chip Canal.
            MAIN.post(new Runnable() {
                @Override public void run() {
                    try {
                        hideIme(activity, input);
                        chipCanal.requestFocus();
                    } catch (Throwable ignored) {
                    }
                }
            });
            // Second try 120 ms later, in case something else took focus in the meantime. It does
            // nothing if the panel has closed or focus is already inside the form.
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!panelOpen || activity.isFinishing()) return;
                    View focus = activity.getCurrentFocus();
                    if (focus == null || !isInsidePanel(focus)) {
                        try {
                            chipCanal.requestFocus();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }, 120L);
        } catch (Throwable t) {
            // Clears panelOpen so the focus watch and queued runnables stop treating the panel as
            // open.
            Log.e(TAG, "show failed", t);
            panelOpen = false;
            Toast.makeText(activity, "Não foi possível abrir Pedidos.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks are made in order: type, then name, then login, and each failure stops before any
     * network call. The button is disabled while the request runs and is enabled again when the
     * result arrives.
     */
    private static void submit(final Activity activity, final EditText input) {
        if (activity == null || input == null) return;
        if (selectedType == null || selectedType.isEmpty()) {
            Toast.makeText(activity, "Escolha Canal ou Filmes e Séries.", Toast.LENGTH_SHORT).show();
            View firstChip = findTagged(activity, TAG_TYPE_CANAL);
            if (firstChip != null) firstChip.requestFocus();
            return;
        }
        // The name is trimmed before its length is checked. For example, " a " becomes "a", which
        // has length 1 and is rejected.
        String title = input.getText() != null ? input.getText().toString().trim() : "";
        if (title.length() < 2) {
            Toast.makeText(activity, "Digite o nome do canal, filme ou série.", Toast.LENGTH_SHORT).show();
            try {
                input.requestFocus();
            } catch (Throwable ignored) {
            }
            return;
        }

        hideIme(activity, input);

        // selectedType is copied now because the background thread must send the value in effect
        // when Enviar was pressed, not a later one.
        final String type = selectedType;
        final String username = readUsername(activity);
        final String deviceId = DeviceSessionController.resolveDeviceId(activity);
        final String appVersion = readAppVersion(activity);
        // The device id and app version have already been read, but nothing is sent without a
        // non-blank username.
        if (username == null || username.trim().isEmpty()) {
            Toast.makeText(activity, "Faça login para enviar pedidos.", Toast.LENGTH_SHORT).show();
            return;
        }

        final TextView status = findStatus(activity);
        if (status != null) {
            status.setVisibility(View.VISIBLE);
            status.setTextColor(TEXT_MUTED);
            status.setText("Enviando…");
        }
        View send = findTagged(activity, TAG_SEND);
        // Blocks a second press from queueing a duplicate request while this one is pending.
        if (send != null) send.setEnabled(false);

        IO.execute(new Runnable() {
            @Override public void run() {
                // Runs on the IO thread. The fifth argument is always an empty string from this
                // form.
                final ContentRequestsApiClient.CreateResult r = ContentRequestsApiClient.create(
                        username,
                        deviceId,
                        type,
                        title,
                        "",
                        appVersion
                );
                // The result is applied on the main thread. Views are looked up again by tag
                // because the form may have been rebuilt or removed while the request ran.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (activity.isFinishing()) return;
                        View sendBtn = findTagged(activity, TAG_SEND);
                        if (sendBtn != null) sendBtn.setEnabled(true);
                        TextView statusNow = findStatus(activity);
                        // On success the form is reset: the field is emptied, no chip is selected
                        // and the chips are restyled. Focus then stays on Enviar.
                        if (r.ok) {
                            input.setText("");
                            selectedType = "";
                            float dens = activity.getResources().getDisplayMetrics().density;
                            refreshTypeChips(activity, dens);
                            showSuccessMessage(statusNow);
                            if (sendBtn != null) {
                                try { sendBtn.requestFocus(); } catch (Throwable ignored) {}
                            }
                        } else {
                            // On failure the server's message is shown both in red in the status
                            // line and as a toast.
                            if (statusNow != null) {
                                statusNow.setVisibility(View.VISIBLE);
                                statusNow.setTextColor(0xFFF87171);
                                statusNow.setText(r.message);
                            }
                            Toast.makeText(activity, r.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Also changes the status text size and typeface. Those changes stay on this view, and the
     * next show builds a fresh status view.
     */
    private static void showSuccessMessage(TextView status) {
        if (status == null) return;
        status.setVisibility(View.VISIBLE);
        status.setTextColor(0xFFE9D5FF);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        status.setText("Pedido enviado com sucesso!\nSó aguardar.\n\nObrigado 💜");
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * The selected argument only sets the first style. After that, the click, key and focus
     * listeners restyle the chip from selectedType.
     */
    private static TextView makeTypeChip(final Activity activity, final String tag, String label,
                                         boolean selected, final float d) {
        final TextView chip = new TextView(activity);
        chip.setTag(tag);
        chip.setText(label);
        chip.setGravity(Gravity.CENTER);
        chip.setFocusable(true);
        chip.setClickable(true);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setPadding(Math.round(14 * d), Math.round(8 * d), Math.round(14 * d), Math.round(8 * d));
        styleChip(chip, selected, d);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any tag other than the Canal tag means "filme". Choosing a type moves focus
                // straight to the name field.
                selectedType = TAG_TYPE_CANAL.equals(tag) ? "canal" : "filme";
                refreshTypeChips(activity, d);
                View inputView = findTagged(activity, TAG_INPUT);
                if (inputView != null) {
                    try { inputView.requestFocus(); } catch (Throwable ignored) {}
                }
            }
        });
        chip.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.performClick();
                    return true;
                }
                // Up is consumed, so focus stays on the chip row.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View inputView = findTagged(activity, TAG_INPUT);
                    if (inputView != null) {
                        try { inputView.requestFocus(); } catch (Throwable ignored) {}
                    }
                    return true;
                }
                // Left from Filmes goes to Canal, and left from Canal goes to the rail row. Right
                // from Canal goes to Filmes, and right from Filmes is consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (TAG_TYPE_FILME.equals(tag)) {
                        View left = findTagged(activity, TAG_TYPE_CANAL);
                        if (left != null) left.requestFocus();
                    } else {
                        focusPedidosRail(activity);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (TAG_TYPE_CANAL.equals(tag)) {
                        View right = findTagged(activity, TAG_TYPE_FILME);
                        if (right != null) right.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // A chip is highlighted when it is either selected or focused. For example, a
                // focused Canal with "filme" selected still shows the gradient.
                boolean isSelected = TAG_TYPE_CANAL.equals(tag)
                        ? "canal".equals(selectedType)
                        : "filme".equals(selectedType);
                styleChip((TextView) v, isSelected || hasFocus, d);
            }
        });
        // Width 0 with weight 1, so the two chips split the row evenly around the spacer.
        chip.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        return chip;
    }

    /**
     * Styles both chips by selection alone, without looking at which one has focus.
     */
    private static void refreshTypeChips(Activity activity, float d) {
        View c1 = findTagged(activity, TAG_TYPE_CANAL);
        View c2 = findTagged(activity, TAG_TYPE_FILME);
        if (c1 instanceof TextView) styleChip((TextView) c1, "canal".equals(selectedType), d);
        if (c2 instanceof TextView) styleChip((TextView) c2, "filme".equals(selectedType), d);
    }

    /**
     * Builds a new drawable on every call instead of changing a shared one. A 999 dp corner radius
     * is larger than any chip, so both ends are fully rounded.
     */
    private static void styleChip(TextView v, boolean selected, float d) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(999 * d);
        if (selected) {
            bg.setColors(new int[]{GRAD_START, GRAD_END});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            v.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(0xFF1A2238);
            bg.setStroke(Math.round(1f * d), 0xFF2A3555);
            v.setTextColor(0xFFCBD5E1);
        }
        v.setBackground(bg);
    }

    /**
     * Unlike the chips, this button is focusable in touch mode too, so requestFocus works on it in
     * either input mode.
     */
    private static TextView makeActionButton(final Activity activity, final String tag, String label, final float d) {
        final TextView btn = new TextView(activity);
        btn.setTag(tag);
        btn.setText(label);
        btn.setGravity(Gravity.CENTER);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setClickable(true);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setPadding(Math.round(14 * d), Math.round(8 * d), Math.round(14 * d), Math.round(8 * d));
        btn.setMinWidth(Math.round(96 * d));
        styleSendButton(btn, false, d);
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                styleSendButton((TextView) v, hasFocus, d);
            }
        });
        return btn;
    }

    /**
     * When focused, the button scales to 1.02 and gets the focus border with radius min(999·d,
     * 24·d). For example, with d = 2 that radius is 48 px. The label is reset to "Enviar" on every
     * style change.
     */
    private static void styleSendButton(TextView btn, boolean focused, float d) {
        btn.setScaleX(focused ? 1.02f : 1f);
        btn.setScaleY(focused ? 1.02f : 1f);
        float r = 999 * d;
        float s = 24 * d;
        float radius = Math.min(r, s);
        if (focused) {
            btn.setBackground(FocusTheme.border(d, radius));
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(r);
            bg.setColors(new int[]{GRAD_START, GRAD_END});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            bg.setStroke(Math.round(1f * d), 0xFF2A3555);
            btn.setBackground(bg);
        }
        btn.setTextColor(0xFFFFFFFF);
        btn.setText("Enviar");
    }

    /**
     * Após OK/IME: foca o Enviar sem deixar o foco global fechar o painel.
     */
    private static void focusSendKeepPanel(final Activity activity, final View send) {
        // The window is opened before anything else, even if send is null, so the focus change
        // that follows does not close the panel. It lasts 2 s from now.
        suppressHideUntilMs = System.currentTimeMillis() + 2000L;
        if (send == null) return;
        // Posted so that the key event and the keyboard hiding finish before focus moves.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (activity == null || activity.isFinishing() || !panelOpen) return;
                try {
                    send.setFocusable(true);
                    send.setFocusableInTouchMode(true);
                    send.requestFocus();
                    if (send instanceof TextView) {
                        float d = activity.getResources().getDisplayMetrics().density;
                        // Applied directly as well, because the focus listener does not fire if
                        // the button already had focus.
                        styleSendButton((TextView) send, true, d);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        // Second try 180 ms later, in case the keyboard closing moved focus again.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (activity == null || activity.isFinishing() || !panelOpen) return;
                View s = findTagged(activity, TAG_SEND);
                if (s != null && !s.isFocused()) {
                    try { s.requestFocus(); } catch (Throwable ignored) {}
                }
            }
        }, 180L);
    }

    /**
     * Runs on every layout pass while the side menu is visible, so it returns early when the row
     * is already right after the anchor. The anchor must be a direct child of the rail; otherwise
     * nothing is inserted.
     */
    public static void ensureMenuEntry(final Activity activity) {
        if (activity == null) return;
        final View rail = findByName(activity, "sideMenuRail");
        if (!(rail instanceof ViewGroup)) return;
        ViewGroup menu = (ViewGroup) rail;
        View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_ENTRY);
        View anchor = activity.getWindow().getDecorView().findViewWithTag("xplay_fav_team_entry");
        if (anchor == null || anchor.getParent() != menu) return;

        // The target slot is just after the favorite-team row. For example, anchor at index 3
        // gives idx 4.
        int idx = menu.indexOfChild(anchor) + 1;
        // If the row is already in that slot, only the protect row's position is checked. If it is
        // anywhere else, in this rail or another parent, it is removed and built again.
        if (existing != null && existing.getParent() == menu) {
            if (menu.indexOfChild(existing) == idx) {
                reorderProtectAfterPedidos(menu, existing);
                return;
            }
            try {
                menu.removeView(existing);
            } catch (Throwable ignored) {
            }
        } else if (existing != null) {
            try {
                ((ViewGroup) existing.getParent()).removeView(existing);
            } catch (Throwable ignored) {
            }
        }

        final float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout entry = new LinearLayout(activity);
        entry.setTag(TAG_ENTRY);
        entry.setOrientation(LinearLayout.HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setFocusable(true);
        entry.setClickable(true);
        entry.setPadding(Math.round(8 * d), Math.round(8 * d), Math.round(8 * d), Math.round(8 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * d);
        bg.setColor(Color.TRANSPARENT);
        entry.setBackground(bg);

        ImageView icon = new ImageView(activity);
        try {
            MenuIcons.applyPedidos(icon, d);
        } catch (Throwable ignored) {
        }
        entry.addView(icon, new LinearLayout.LayoutParams(Math.round(18 * d), Math.round(18 * d)));

        TextView label = new TextView(activity);
        label.setText("Pedidos");
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, -2, 1f);
        labelLp.leftMargin = Math.round(10 * d);
        entry.addView(label, labelLp);

        // The background is rebuilt on each focus change: gradient when focused, transparent
        // otherwise.
        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                GradientDrawable gbg = new GradientDrawable();
                gbg.setCornerRadius(8 * d);
                if (hasFocus) {
                    gbg.setColors(new int[]{GRAD_START, GRAD_END});
                    gbg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                } else {
                    gbg.setColor(Color.TRANSPARENT);
                }
                v.setBackground(gbg);
            }
        });
        entry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Opening is skipped when isProfileMenuOpenGrace returns true. If that call
                    // throws, the panel opens anyway.
                    if (VodCatalogController.isProfileMenuOpenGrace()) return;
                } catch (Throwable ignored) {
                }
                show(activity);
            }
        });
        entry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Right moves into the form only when it is open: to the Canal chip, or to Enviar
                // if no chip is found. When the panel is closed the key falls through.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && panelOpen) {
                    View firstChip = findTagged(activity, TAG_TYPE_CANAL);
                    if (firstChip == null) {
                        firstChip = findTagged(activity, TAG_SEND);
                    }
                    if (firstChip != null) {
                        try {
                            firstChip.requestFocus();
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                }
                // Enter and Centre are always consumed, even when the grace check stops the click.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    try {
                        if (VodCatalogController.isProfileMenuOpenGrace()) return true;
                    } catch (Throwable ignored) {
                    }
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Keeps the index within the child count. If insertion at that index throws, the row is
        // appended at the end.
        int insertAt = Math.min(idx, menu.getChildCount());
        try {
            menu.addView(entry, insertAt, new LinearLayout.LayoutParams(-1, -2));
        } catch (Throwable ignored) {
            menu.addView(entry);
        }
        reorderProtectAfterPedidos(menu, entry);
        try {
            MenuIcons.fixProfileRailIcons(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes sure the net-protect row comes after Pedidos. It is moved only when it sits before
     * Pedidos; if it already sits further down, it stays there.
     */
    private static void reorderProtectAfterPedidos(final ViewGroup menu, View pedidos) {
        if (menu == null || pedidos == null) return;
        View protect = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View c = menu.getChildAt(i);
            if (c != null && "xplay_net_protect_entry".equals(c.getTag())) {
                protect = c;
                break;
            }
        }
        if (protect == null) return;
        int pi = menu.indexOfChild(protect);
        int ni = menu.indexOfChild(pedidos);
        if (pi < 0 || ni < 0) return;
        if (pi == ni + 1) return;
        // Example: protect at 2 and Pedidos at 5. Removing protect shifts Pedidos to 4, and
        // protect is put back at 5, right after it.
        if (pi < ni) {
            try {
                menu.removeView(protect);
                int at = Math.min(menu.indexOfChild(pedidos) + 1, menu.getChildCount());
                menu.addView(protect, at);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Adds one global layout listener to the decor view. Each layout pass with sideAppMenu visible
     * calls ensureMenuEntry, which puts the row back if the rail was rebuilt.
     */
    private static void installMenuWatch(final Activity activity) {
        if (activity == null) return;
        if (menuWatchInstalled && menuWatchActivity != null && menuWatchActivity.get() == activity) return;
        menuWatchInstalled = true;
        menuWatchActivity = new WeakReference<Activity>(activity);
        try {
            View decor = activity.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) return;
            ((ViewGroup) decor).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            try {
                                View sideMenu = findByName(activity, "sideAppMenu");
                                if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
                                    ensureMenuEntry(activity);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
            menuWatchInstalled = false;
        }
    }

    /**
     * The rail, side menu and panel content are looked up once here and kept by the listener. The
     * watch is not installed when neither the rail nor the side menu exists.
     */
    private static void installSideMenuWatch(final Activity activity) {
        if (activity == null) return;
        if (railWatchInstalled && railWatchActivity != null && railWatchActivity.get() == activity) return;
        final View rail = findByName(activity, "sideMenuRail");
        final View side = findByName(activity, "sideAppMenu");
        final View panelContent = findByName(activity, "sideMenuPanelContent");
        if (rail == null && side == null) return;
        railWatchInstalled = true;
        railWatchActivity = new WeakReference<Activity>(activity);

        try {
            View decor = activity.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) return;
            ViewTreeObserver observer = ((ViewGroup) decor).getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                // Only one delayed hide is pending at a time; each focus change cancels it, so
                // only the latest decision counts.
                private Runnable pendingHide;

                @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    if (!panelOpen || activity.isFinishing()) return;
                    try {
                        if (pendingHide != null) {
                            MAIN.removeCallbacks(pendingHide);
                            pendingHide = null;
                        }
                        // When the side menu has been hidden, the panel is closed 350 ms later,
                        // but only if the menu is still hidden then.
                        if (side != null && side.getVisibility() != View.VISIBLE) {
                            pendingHide = new Runnable() {
                                @Override public void run() {
                                    if (!panelOpen) return;
                                    View s = findByName(activity, "sideAppMenu");
                                    if (s != null && s.getVisibility() != View.VISIBLE) {
                                        hidePanel(activity);
                                    }
                                }
                            };
                            MAIN.postDelayed(pendingHide, 350L);
                            return;
                        }

                        // Logo após focar o Enviar: não fechar o painel.
                        if (System.currentTimeMillis() < suppressHideUntilMs) {
                            // Ainda no rail Pedidos é OK — painel continua aparecendo.
                            View nf = newFocus;
                            // During the window opened by focusSendKeepPanel, the Pedidos row and
                            // the form are allowed focus targets. Anything else is sent back to
                            // the form.
                            View rowCheck = findRailRow(nf);
                            if (rowCheck != null
                                    && TAG_ENTRY.equals(rowCheck.getTag())) {
                                return;
                            }
                            if (nf != null && isInsidePedidosUi(nf, panelContent)) {
                                return;
                            }
                            // Saiu do form — jogar foco de volta ao form.
                            pullFocusBackToForm(activity);
                            return;
                        }

                        View f = newFocus;
                        if (f == null) return;
                        // After the window, focus that moves inside the form needs no action.
                        if (isInsidePedidosUi(f, panelContent)) return;

                        // Entrada Pedidos no rail: aceitar vindo do form; senão devolver foco ao form.
                        View railCheck = findRailRow(f);
                        // The Pedidos row is accepted when focus came from the form, for example
                        // by pressing left. Coming from anywhere else, focus is pulled back.
                        if (railCheck != null && TAG_ENTRY.equals(railCheck.getTag())) {
                            if (isInsidePedidosUi(oldFocus, panelContent)) {
                                return;
                            }
                            pullFocusBackToForm(activity);
                            return;
                        }

                        // Fora do rail (conteúdo/lista) — não fechar, devolver ao form.
                        if (rail != null && isDescendant(rail, f)) {
                            // Outra entrada do rail: confirmar com delay antes de fechar.
                        } else {
                            pullFocusBackToForm(activity);
                            return;
                        }

                        // Always true at this point, because every focus target outside the rail
                        // has already returned. A different rail row closes the panel only if
                        // focus is still there 180 ms later.
                        if (rail != null && isDescendant(rail, f)) {
                            pendingHide = new Runnable() {
                                @Override public void run() {
                                    if (!panelOpen || activity.isFinishing()) return;
                                    if (System.currentTimeMillis() < suppressHideUntilMs) return;
                                    View nf = activity.getCurrentFocus();
                                    if (nf == null) return;
                                    if (isInsidePedidosUi(nf, panelContent)) return;
                                    View rowNow = findRailRow(nf);
                                    if (rowNow != null && TAG_ENTRY.equals(rowNow.getTag())) return;
                                    if (rail != null && isDescendant(rail, nf)) {
                                        hidePanel(activity);
                                    }
                                }
                            };
                            MAIN.postDelayed(pendingHide, 180L);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
            railWatchInstalled = false;
        }
    }

    /** Volta foco do app ao rail (lista lateral), mantendo o painel aberto. */
    private static void focusPedidosRail(Activity activity) {
        if (activity == null) return;
        try {
            View entry = activity.getWindow().getDecorView().findViewWithTag(TAG_ENTRY);
            if (entry != null) entry.requestFocus();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A view counts as part of the form if a parent is tagged as the form root. Any view in the
     * panel content also counts while a form root is present there.
     */
    private static boolean isInsidePedidosUi(View f, View panelContent) {
        if (f == null) return false;
        if (isInsidePanel(f)) return true;
        if (panelContent != null && isDescendant(panelContent, f)) {
            if (panelContent instanceof ViewGroup
                    && ((ViewGroup) panelContent).findViewWithTag(TAG_PANEL_ROOT) != null) {
                return true;
            }
        }
        return false;
    }

    /** Próximo tick: devolve o foco ao form (chip Canal, Enviar ou campo). */
    private static void pullFocusBackToForm(final Activity activity) {
        // Posted so that it runs after the current focus change completes. It returns early if
        // focus is already back inside the form.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (!panelOpen || activity == null || activity.isFinishing()) return;
                View nf = activity.getCurrentFocus();
                if (nf != null && isInsidePanel(nf)) return;
                View chipCan = findTagged(activity, TAG_TYPE_CANAL);
                View send = findTagged(activity, TAG_SEND);
                View inputView = findTagged(activity, TAG_INPUT);
                // Focus goes to the Canal chip first, then Enviar, then the field, using the first
                // one that exists.
                View target = chipCan != null ? chipCan : (send != null ? send : inputView);
                if (target != null) {
                    try {
                        target.requestFocus();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Walks up from v, including v itself, to the first view whose tag starts with "xplay_" and
     * ends with "_entry". Other rail rows match as well, not only Pedidos.
     */
    private static View findRailRow(View v) {
        View c = v;
        while (c != null) {
            Object tag = c.getTag();
            if (tag instanceof String) {
                String ts = (String) tag;
                if (ts.startsWith("xplay_") && ts.endsWith("_entry")) {
                    return c;
                }
            }
            // Stops at the first parent that is not a View, which is the top of the window's
            // hierarchy.
            if (c.getParent() instanceof View) c = (View) c.getParent();
            else break;
        }
        return null;
    }

    private static boolean isInsidePanel(View v) {
        View c = v;
        while (c != null) {
            if (TAG_PANEL_ROOT.equals(c.getTag())) return true;
            if (c.getParent() instanceof View) c = (View) c.getParent();
            else break;
        }
        return false;
    }

    /**
     * True when v is root itself or lies under it, found by walking v's parent chain.
     */
    private static boolean isDescendant(View root, View v) {
        View c = v;
        while (c != null) {
            if (c == root) return true;
            if (c.getParent() instanceof View) c = (View) c.getParent();
            else break;
        }
        return false;
    }

    private static void clearPanel(Activity activity) {
        ViewGroup panelContent = findPanelContent(activity);
        if (panelContent == null) return;
        // Iterates backwards so that removing a child does not shift the indexes still to be
        // checked.
        for (int i = panelContent.getChildCount() - 1; i >= 0; i--) {
            View c = panelContent.getChildAt(i);
            if (c != null && TAG_PANEL_ROOT.equals(c.getTag())) {
                panelContent.removeViewAt(i);
            }
        }
    }

    /**
     * With on set, the panel shows the "Pedidos" title, hides the body, scrolls to the top and
     * stretches the content. With on cleared, only the scroll view's focusability changes back;
     * title text and body visibility stay as they are.
     */
    private static void lockPanelLayout(Activity activity, boolean on) {
        try {
            TextView title = findText(activity, "txtSidePanelTitle");
            TextView body = findText(activity, "txtSidePanelBody");
            if (title != null) {
                // The title and body are never focusable in either state, so D-pad moves skip them
                // and go straight to the form.
                title.setFocusable(false);
                title.setFocusableInTouchMode(false);
                title.setClickable(false);
                if (on) {
                    title.setText("Pedidos");
                    title.setVisibility(View.VISIBLE);
                }
            }
            if (body != null) {
                body.setFocusable(false);
                body.setFocusableInTouchMode(false);
                if (on) body.setVisibility(View.GONE);
            }
            View scroll = findByName(activity, "sideMenuPanel");
            ViewGroup content = findPanelContent(activity);
            if (scroll instanceof ScrollView) {
                ((ScrollView) scroll).setFocusable(!on);
                ((ScrollView) scroll).setFocusableInTouchMode(false);
                ((ScrollView) scroll).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                if (on) {
                    ((ScrollView) scroll).scrollTo(0, 0);
                }
            }
            if (content != null && on) {
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    content.setLayoutParams(lp);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the layout has no view with that resource name or it is not a ViewGroup.
     */
    private static ViewGroup findPanelContent(Activity activity) {
        View v = findByName(activity, "sideMenuPanelContent");
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private static TextView findStatus(Activity activity) {
        View v = findTagged(activity, TAG_STATUS);
        return v instanceof TextView ? (TextView) v : null;
    }

    /**
     * Searches the whole window and returns the first view with an equal tag. Any exception gives
     * null.
     */
    private static View findTagged(Activity activity, String tag) {
        if (activity == null) return null;
        try {
            return activity.getWindow().getDecorView().findViewWithTag(tag);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves an id by resource name in the activity's own package. An unknown name gives 0, so
     * the method returns null without a lookup.
     */
    private static View findByName(Activity activity, String name) {
        try {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) return null;
            return activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static TextView findText(Activity activity, String name) {
        View v = findByName(activity, name);
        return v instanceof TextView ? (TextView) v : null;
    }

    /**
     * Uses the anchor's window token. All failures are ignored, so closing the keyboard never
     * breaks the key handling that calls this.
     */
    private static void hideIme(Activity activity, View anchor) {
        try {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The Prefs class is loaded by reflection. getUsername is tried first, then getUserName, and
     * the first non-blank result is returned trimmed.
     */
    private static String readUsername(Context context) {
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            try {
                Object u = prefsClass.getMethod("getUsername").invoke(prefs);
                if (u != null && !String.valueOf(u).trim().isEmpty()) {
                    return String.valueOf(u).trim();
                }
            } catch (Throwable ignored) {
            }
            try {
                Object u = prefsClass.getMethod("getUserName").invoke(prefs);
                if (u != null && !String.valueOf(u).trim().isEmpty()) {
                    return String.valueOf(u).trim();
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
        // Fallback when neither Prefs method gives a name: the "username" key in LoginPrefs,
        // untrimmed and "" when absent. submit rejects a blank result.
        try {
            return context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .getString("username", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the package's versionName, or "" when it is null or the lookup fails.
     */
    private static String readAppVersion(Context context) {
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
