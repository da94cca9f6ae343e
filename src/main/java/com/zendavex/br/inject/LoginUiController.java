/*
 * Restyles and wires an already inflated login screen, finding every view by resource entry name
 * rather than by compiled id, so a missing view is skipped instead of crashing. attach looks up
 * the views, applies texts and backgrounds, sets up the password eye toggle, an animated status
 * line, and DPAD and keyboard focus rules. It also wires two tabs that switch between
 * account-plus-password entry and a single code field. In code mode, text typed into the code
 * field is copied into both username and password, so the existing login button submits the code
 * as both credentials. The status ticker lives in a static field and reposts itself on the main
 * looper; free-trial handling is delegated to FreeTrialAutoActivator and TrialRibbonOverlay.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public final class LoginUiController {
    /**
     * The status reads this base plus a DOTS suffix chosen by step % 4, so steps 0,1,2,3,4 show
     * "", ".", "..", "..." and then "" again.
     */
    private static final String STATUS_BASE = "Conectando ao servidor, aguarde";
    private static final String[] DOTS = {"", ".", "..", "..."};
    /**
     * Bound to the main looper, so the ticker always touches views on the UI thread whatever
     * thread posted it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only the latest ticker is tracked, so wireCredentialStatus can cancel the previous loop
     * before starting a new one.
     */
    private static Runnable dotsTicker;

    private LoginUiController() {}

    /**
     * Needs the activity's content view to be set already, because every lookup goes through
     * findViewById; any exception aborts the rest silently.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        try {
            final TextView tabAccount = find(activity, "tabConta");
            final TextView tabCode = find(activity, "tabCodigo");
            final TextView tabTitle = find(activity, "tabTitle");
            final View formArea = find(activity, "formArea");
            final View loginCard = find(activity, "loginCard");
            final EditText username = find(activity, "editUsername");
            final EditText password = find(activity, "editPassword");
            final EditText code = find(activity, "editCode");
            View btnLogin = find(activity, "buttonLogin");
            View btnTrial = find(activity, "buttonFreeTrial");

            // Without both tabs and all three fields the layout does not match, and the screen is
            // left untouched.
            if (tabAccount == null || tabCode == null
                    || username == null || password == null || code == null) {
                return;
            }

            // Cosmetic restyling sits in its own try, so a failure here does not stop the listener
            // wiring below.
            try {
                TextView title = find(activity, "title");
                if (title != null) {
                    // getIdentifier returns 0 when no string with that name exists, which selects
                    // the hard-coded fallback text.
                    int r = activity.getResources().getIdentifier("login_title", "string", activity.getPackageName());
                    if (r != 0) title.setText(r);
                    else title.setText("Entrar");
                }
                TextView subtitle = find(activity, "loginSubtitle");
                if (subtitle != null) {
                    int r = activity.getResources().getIdentifier("login_subtitle", "string", activity.getPackageName());
                    if (r != 0) subtitle.setText(r);
                    else subtitle.setText("Faça o login para continuar");
                }
                View root = find(activity, "rootLayout");
                int bgId = resId(activity, "drawable", "bg_login_screen");
                if (root != null) {
                    if (bgId != 0) root.setBackgroundResource(bgId);
                    else root.setBackgroundColor(0xFF4A1D8A);
                }
                if (loginCard != null) {
                    // A fully transparent card lets the root background show through.
                    loginCard.setBackgroundColor(0x00000000);
                }
                int fieldBg = resId(activity, "drawable", "bg_login_field_line");
                if (fieldBg != 0) {
                    username.setBackgroundResource(fieldBg);
                    password.setBackgroundResource(fieldBg);
                    code.setBackgroundResource(fieldBg);
                }
            } catch (Throwable ignored) {
            }

            wireCredentialStatus(activity);
            wirePasswordVisibility(activity, password);

            if (btnLogin != null) {
                // Returning false leaves the button's own touch and click handling intact; the
                // trial check runs on finger lift, before the click that triggers login.
                btnLogin.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            markTrialIfNeeded(username, code);
                        }
                        return false;
                    }
                });
                // The same check runs for DPAD centre and Enter presses, again without consuming
                // the key.
                btnLogin.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER
                                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                markTrialIfNeeded(username, code);
                            }
                        }
                        return false;
                    }
                });
            }

            // Clipping is turned off on the card, form, tab row and button row and on their
            // parents, so translated or animated children can draw outside their bounds.
            disableClip(loginCard);
            disableClip(formArea);
            if (tabAccount.getParent() instanceof ViewGroup) disableClip((View) tabAccount.getParent());
            if (btnLogin != null && btnLogin.getParent() instanceof ViewGroup) {
                disableClip((View) btnLogin.getParent());
            }

            prepareFieldFocus(username);
            prepareFieldFocus(password);
            prepareFieldFocus(code);

            tabAccount.setFocusable(true);
            tabAccount.setFocusableInTouchMode(true);
            tabAccount.setClickable(true);
            tabCode.setFocusable(true);
            tabCode.setFocusableInTouchMode(true);
            tabCode.setClickable(true);

            // Mirroring only happens while the code tab is selected: typing "1234" sets username
            // and password to "1234" as well.
            code.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    if (tabCode.isSelected()) {
                        String value = s.toString();
                        username.setText(value);
                        password.setText(value);
                    }
                }
            });

            tabAccount.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectConta(tabAccount, tabCode, tabTitle, formArea, username, password, code);
                    focusTab(tabAccount);
                }
            });
            tabCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectCodigo(tabAccount, tabCode, tabTitle, formArea, username, password, code);
                    focusTab(tabCode);
                }
            });

            // The account tab is the initial state; tab selection runs before trial handling and
            // focus so the visible rows are settled first.
            selectConta(tabAccount, tabCode, tabTitle, formArea, username, password, code);
            hideFreeTrialButton(activity, btnTrial);
            wireTrialFocusSync(btnLogin, btnTrial);
            tryAutoFreeTrial(activity);
            focusTab(tabAccount);
            final TextView focusAnchor = tabAccount;
            // Focus is requested again 150 ms later; focusTab still steps aside if an EditText has
            // focus by then.
            tabAccount.postDelayed(new Runnable() {
                @Override public void run() {
                    focusTab(focusAnchor);
                }
            }, 150);

            if (loginCard != null) {
                // Entrance animation: the card starts invisible and 20 px lower, then fades and
                // slides up over 300 ms.
                loginCard.setAlpha(0f);
                loginCard.setTranslationY(20f);
                loginCard.animate().alpha(1f).translationY(0f).setDuration(300).start();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Visibility state sits in a one-element array so the click and key listeners can flip it; the
     * field starts hidden.
     */
    private static void wirePasswordVisibility(Activity activity, final EditText password) {
        if (password == null) return;
        View toggleView = find(activity, "btnTogglePassword");
        if (!(toggleView instanceof ImageView)) return;
        final ImageView toggle = (ImageView) toggleView;
        final int iconEye = resId(activity, "drawable", "ic_login_eye");
        final int iconEyeOff = resId(activity, "drawable", "ic_login_eye_off");
        final boolean[] visible = {false};
        final Runnable apply = new Runnable() {
            @Override public void run() {
                try {
                    // Selection is saved before swapping the transformation method and restored
                    // afterwards, clamped to the text: with length 5, a start of -1 or 9 becomes
                    // 5.
                    int start = password.getSelectionStart();
                    int end = password.getSelectionEnd();
                    if (visible[0]) {
                        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        // If an eye drawable is missing (id 0), the icon is left unchanged while
                        // the text mode still switches.
                        if (iconEyeOff != 0) toggle.setImageResource(iconEyeOff);
                    } else {
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        if (iconEye != 0) toggle.setImageResource(iconEye);
                    }
                    CharSequence text = password.getText();
                    int len = text == null ? 0 : text.length();
                    if (start < 0) start = len;
                    if (end < 0) end = len;
                    if (start > len) start = len;
                    if (end > len) end = len;
                    password.setSelection(start, end);
                } catch (Throwable ignored) {
                }
            }
        };
        View.OnClickListener click = new View.OnClickListener() {
            @Override public void onClick(View v) {
                visible[0] = !visible[0];
                apply.run();
            }
        };
        toggle.setFocusable(true);
        toggle.setFocusableInTouchMode(true);
        toggle.setClickable(true);
        toggle.setOnClickListener(click);
        // Acts only on key-up and consumes it, so one press toggles once; other keys pass through.
        toggle.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    visible[0] = !visible[0];
                    apply.run();
                    return true;
                }
                return false;
            }
        });
        // The initial run puts the field in hidden mode and shows the eye icon.
        apply.run();
    }

    /**
     * Reuses the loginProgress view as a text status only if it is a TextView; its visibility is
     * controlled elsewhere, and the ticker just follows it.
     */
    private static void wireCredentialStatus(final Activity activity) {
        View loader = find(activity, "loginProgress");
        if (!(loader instanceof TextView)) return;
        final TextView status = (TextView) loader;
        status.setText(STATUS_BASE);
        status.setGravity(Gravity.CENTER);
        /* Status nao entra no foco de DPAD. */
        status.setFocusable(false);

        // Removes the old loop so repeated attach calls do not leave two tickers writing to the
        // status.
        if (dotsTicker != null) {
            MAIN.removeCallbacks(dotsTicker);
            dotsTicker = null;
        }
        dotsTicker = new Runnable() {
            int step = 0;
            @Override public void run() {
                try {
                    // Once the activity is finishing, run returns without reposting, which ends
                    // the loop.
                    if (activity.isFinishing()) return;
                    if (status.getVisibility() == View.VISIBLE) {
                        status.setText(STATUS_BASE + DOTS[step % DOTS.length]);
                        step++;
                    } else {
                        status.setText(STATUS_BASE);
                        // A hidden status resets to the bare text with step 0, so the dots restart
                        // from "" when it shows again.
                        step = 0;
                    }
                } catch (Throwable ignored) {
                }
                // Reposts every 420 ms whether or not the status is visible, until the finishing
                // check stops it.
                MAIN.postDelayed(this, 420);
            }
        };
        MAIN.post(dotsTicker);
    }

    /**
     * Fields take focus without opening the keyboard; it opens only on click or DPAD centre or
     * gamepad A, and it closes when focus leaves.
     */
    private static void prepareFieldFocus(final EditText field) {
        if (field == null) return;
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setClickable(true);
        field.setCursorVisible(true);
        /* Nao abre teclado ao mover foco — so no OK/clique. */
        field.setShowSoftInputOnFocus(false);

        field.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showKeyboard(field);
            }
        });

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(field);
                }
            }
        });
        // Done, Go and Next hide the keyboard and move focus downward, consuming the action.
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard(field);
                    View next = v.focusSearch(View.FOCUS_DOWN);
                    if (next != null && next != v) next.requestFocus();
                    return true;
                }
                return false;
            }
        });
        field.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-ups fall through to default handling.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    showKeyboard(field);
                    return true;
                }
                // Up and down prefer the explicit nextFocusUp/Down id when that view exists, is
                // focusable and visible, and otherwise fall back to focusSearch.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    hideKeyboard(field);
                    int dir = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            ? View.FOCUS_DOWN : View.FOCUS_UP;
                    View next = null;
                    int nid = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            ? v.getNextFocusDownId() : v.getNextFocusUpId();
                    if (nid != View.NO_ID) {
                        View root = v.getRootView();
                        if (root != null) next = root.findViewById(nid);
                    }
                    if (next == null || !next.isFocusable() || next.getVisibility() != View.VISIBLE) {
                        next = v.focusSearch(dir);
                    }
                    if (next != null && next != v) {
                        next.requestFocus();
                        return true;
                    }
                }
                // Returns false when no other target was found, so the default handling can still
                // move focus.
                return false;
            }
        });
    }

    private static void hideKeyboard(EditText field) {
        if (field == null) return;
        try {
            InputMethodManager imm = (InputMethodManager)
                    field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Focuses the field, asks the window to show the keyboard with pan adjustment, and then shows
     * it with SHOW_FORCED.
     */
    private static void showKeyboard(final EditText field) {
        if (field == null) return;
        try {
            field.setFocusable(true);
            field.setFocusableInTouchMode(true);
            field.setCursorVisible(true);
            field.requestFocus();
            try {
                Context ctx = field.getContext();
                // The activity is taken from the context directly or from one level of
                // ContextWrapper; deeper wrapping skips the window mode change.
                Activity act = ctx instanceof Activity ? (Activity) ctx
                        : ctx instanceof ContextWrapper
                            ? (((ContextWrapper) ctx).getBaseContext() instanceof Activity
                                ? (Activity) ((ContextWrapper) ctx).getBaseContext() : null)
                            : null;
                if (act != null && act.getWindow() != null) {
                    act.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            } catch (Throwable ignored) {
            }
            final Runnable show = new Runnable() {
                @Override public void run() {
                    try {
                        if (!field.hasFocus()) return;
                        InputMethodManager imm = (InputMethodManager)
                                field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm == null) return;
                        imm.showSoftInput(field, InputMethodManager.SHOW_FORCED);
                    } catch (Throwable ignored) {
                    }
                }
            };
            // Two attempts, one on the next loop pass and one after 120 ms; each checks that the
            // field still has focus.
            field.post(show);
            field.postDelayed(show, 120);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves focus alone when an EditText holds it, so typing is not interrupted; otherwise it
     * clears the current focus and requests it on the tab, in both normal and touch mode.
     */
    private static void focusTab(TextView tab) {
        if (tab == null) return;
        try {
            View root = tab.getRootView();
            if (root != null) {
                View cur = root.findFocus();
                if (cur instanceof EditText) return;
                if (cur != null && cur != tab) cur.clearFocus();
            }
            tab.setFocusable(true);
            tab.setFocusableInTouchMode(true);
            tab.requestFocus();
            tab.requestFocusFromTouch();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Skipped in code mode (code field visible). The trimmed username is matched
     * case-insensitively, so "Demo123" starts with "demo" and passes its original case to
     * markTrialList; an empty name never matches.
     */
    private static void markTrialIfNeeded(EditText username, EditText code) {
        try {
            if (code != null && code.getVisibility() == View.VISIBLE) return;
            String user = username == null || username.getText() == null
                    ? "" : username.getText().toString().trim();
            String lower = user.toLowerCase();
            if (lower.contains("teste") || lower.contains("trial")
                    || lower.contains("gratis") || lower.startsWith("demo")) {
                TrialRibbonOverlay.markTrialList(user);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Affects only the group and its direct parent; views that are not ViewGroups are ignored.
     */
    private static void disableClip(View v) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        g.setClipChildren(false);
        g.setClipToPadding(false);
        if (g.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) g.getParent();
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
        }
    }
    private static void hideFreeTrialButton(Activity activity, View btn) {
        FreeTrialAutoActivator.hideTrialButton(activity);
    }

    private static void tryAutoFreeTrial(Activity activity) {
        FreeTrialAutoActivator.onLoginScreen(activity);
    }

    /**
     * Keeps DPAD focus links and the loginOrDivider view in step with the trial button's
     * visibility, re-running on every global layout because that visibility can change later.
     */
    private static void wireTrialFocusSync(View login, final View trial) {
        if (login == null || trial == null) return;
        final Activity act = activityOf(login);
        final View toast = act != null ? find(act, "loginOrDivider") : null;
        final Runnable sync = new Runnable() {
            @Override public void run() {
                boolean on = trial.getVisibility() == View.VISIBLE;
                trial.setFocusable(on);
                trial.setClickable(on);
                if (toast != null) {
                    toast.setVisibility(on ? View.VISIBLE : View.GONE);
                }
                if (on) {
                    // A visible trial button is linked both ways, down/up and right/left, with the
                    // login button.
                    login.setNextFocusDownId(trial.getId());
                    trial.setNextFocusUpId(login.getId());
                    login.setNextFocusRightId(trial.getId());
                    trial.setNextFocusLeftId(login.getId());
                } else {
                    // While the trial button is hidden, down and right from login point at itself,
                    // so focus stays on the login button in those directions.
                    login.setNextFocusDownId(login.getId());
                    login.setNextFocusRightId(login.getId());
                }
            }
        };
        sync.run();
        trial.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                sync.run();
            }
        });
    }

    /**
     * Shows the account rows and labels, hides the code field and empties all three fields, then
     * points down-focus from both tabs at username.
     */
    private static void selectConta(TextView tabAccount, TextView tabCode, TextView tabTitle, View formArea,
                                    EditText username, EditText password, EditText code) {
        tabAccount.setSelected(true);
        tabCode.setSelected(false);
        if (tabTitle != null) tabTitle.setText("Login via Conta");
        setFormRowsVisible(username, true, true, false);
        setAccountPasswordLabelsVisible(username, true);
        username.setVisibility(View.VISIBLE);
        setPasswordRowVisible(password, true);
        code.setVisibility(View.GONE);
        clear(username, password, code);
        tabAccount.setNextFocusDownId(username.getId());
        tabCode.setNextFocusDownId(username.getId());
        username.setNextFocusUpId(tabAccount.getId());
        password.setNextFocusUpId(username.getId());
        animateForm(formArea);
    }

    private static void selectCodigo(TextView tabAccount, TextView tabCode, TextView tabTitle, View formArea,
                                     EditText username, EditText password, EditText code) {
        tabAccount.setSelected(false);
        tabCode.setSelected(true);
        if (tabTitle != null) tabTitle.setText("Login via Código");
        // The code tab is already selected here, so clearing the code field copies "" into
        // username and password through the watcher.
        clear(username, password, code);
        setFormRowsVisible(username, false, false, true);
        setAccountPasswordLabelsVisible(username, false);
        username.setVisibility(View.GONE);
        setPasswordRowVisible(password, false);
        code.setVisibility(View.VISIBLE);
        // Down from either tab goes to the code field, and up from it returns to the code tab.
        tabAccount.setNextFocusDownId(code.getId());
        tabCode.setNextFocusDownId(code.getId());
        code.setNextFocusUpId(tabCode.getId());
        animateForm(formArea);
    }

    /** Mostra ou esconde os rótulos de conta e senha. */
    private static void setAccountPasswordLabelsVisible(View anchor, boolean visible) {
        Activity act = activityOf(anchor);
        if (act == null) return;
        int vis = visible ? View.VISIBLE : View.GONE;
        View labelUser = find(act, "labelAccount");
        View labelPass = find(act, "labelPassword");
        if (labelUser != null) labelUser.setVisibility(vis);
        if (labelPass != null) labelPass.setVisibility(vis);
    }

    /**
     * Each row is optional; names missing from the layout are skipped.
     */
    private static void setFormRowsVisible(View anchor, boolean account, boolean password, boolean code) {
        Activity act = activityOf(anchor);
        if (act == null) return;
        setOptionalRowVisible(act, "accountRow", account);
        setOptionalRowVisible(act, "passwordBlock", password);
        setOptionalRowVisible(act, "codeRow", code);
    }

    /**
     * Only a context that is itself an Activity counts; for wrapped contexts this returns null and
     * the label and row updates are skipped.
     */
    private static android.app.Activity activityOf(View anchor) {
        if (anchor == null) return null;
        android.content.Context ctx = anchor.getContext();
        return ctx instanceof android.app.Activity ? (android.app.Activity) ctx : null;
    }

    private static void setOptionalRowVisible(Activity act, String name, boolean visible) {
        View row = find(act, name);
        if (row != null) row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the whole parent when its id name is passwordRow, taking the eye toggle in that row
     * with it; otherwise only the field changes.
     */
    private static void setPasswordRowVisible(EditText password, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (password == null) return;
        View parent = password.getParent() instanceof View ? (View) password.getParent() : null;
        if (parent != null && "passwordRow".equals(nameOf(parent))) {
            parent.setVisibility(vis);
        } else {
            password.setVisibility(vis);
        }
    }

    /**
     * Returns null for views without an id or when the name lookup throws.
     */
    private static String nameOf(View v) {
        try {
            int id = v.getId();
            if (id == View.NO_ID) return null;
            return v.getResources().getResourceEntryName(id);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void clear(EditText username, EditText password, EditText code) {
        username.setText("");
        password.setText("");
        code.setText("");
    }

    /**
     * Returns 0 when no resource of that type and name exists in the app package.
     */
    private static int resId(Activity activity, String type, String name) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Runs on every tab switch: the form fades in while sliding 24 px from the right over 180 ms.
     */
    private static void animateForm(View form) {
        if (form == null) return;
        form.setAlpha(0f);
        form.setTranslationX(24f);
        form.animate().alpha(1f).translationX(0f).setDuration(180).start();
    }

    /**
     * Returns null for unknown names; the generic result is cast at the caller, so a view of the
     * wrong type shows up there as a ClassCastException.
     */
    private static <T extends View> T find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) return null;
        return activity.findViewById(id);
    }
}
