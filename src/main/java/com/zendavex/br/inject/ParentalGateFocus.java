/*
 * Keeps D-pad focus inside a three-control parental gate dialog: the PIN field, Entrar and
 * Cancelar. bind stores the views in static fields, chains their vertical focus, gives each a
 * highlight background and marks the PIN as selected. installBack then routes the dialog's keys:
 * up/down move the selection, center/enter click a selected button, and BACK first hides the
 * keyboard, then runs the callback and dismisses. Only one gate is held at a time, and bind must
 * run before key handling finds any views. clear drops the state on dismissal or when the PIN view
 * detaches.
 */
package com.zendavex.br.inject;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/** Controle da classificacao etária: primeiro PIN, depois Entrar e Cancelar. */
public final class ParentalGateFocus {
    private static EditText pinView;
    private static TextView entrarView;
    private static TextView cancelarView;
    /**
     * The highlighted control, tracked apart from Android focus so the key handler still knows
     * which control is current when requestFocus fails.
     */
    private static View selected;
    /**
     * Set when center/enter is pressed on the PIN, so the next BACK only hides the soft keyboard
     * instead of closing the dialog.
     */
    private static boolean keyboardArmed;

    private ParentalGateFocus() {}

    public static void bind(EditText pin, TextView entrar, TextView cancelar) {
        // If any view is null, nothing is bound and the previous gate's state stays.
        if (pin == null || entrar == null || cancelar == null) return;
        pinView = pin;
        entrarView = entrar;
        cancelarView = cancelar;
        selected = pin;
        keyboardArmed = false;
        // The listener removes itself and clears only while pinView is still this view, so an
        // older PIN detaching cannot wipe a newer bind.
        pin.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (pinView == v) clear();
            }
        });

        // chain reads getId for the nextFocus targets, so the PIN must have a real id.
        if (pin.getId() == View.NO_ID) pin.setId(View.generateViewId());
        prepare(pin);
        prepare(entrar);
        prepare(cancelar);

        // Resulting column: PIN up to itself and down to Entrar, Entrar between PIN and Cancelar,
        // Cancelar up to Entrar and down to itself; left and right point to the view itself, so
        // focus neither leaves the column nor wraps.
        chain(pin, pin, entrar);
        chain(entrar, pin, cancelar);
        chain(cancelar, entrar, cancelar);
        pin.setBackground(focusBackground(pin, pin.getBackground(), false));
        entrar.setBackground(focusBackground(entrar, entrar.getBackground(), true));
        cancelar.setBackground(focusBackground(cancelar, cancelar.getBackground(), true));
        // Since selected was just set to the PIN, only the PIN starts highlighted.
        paint();
        // Turns off parent clipping and makes the other siblings non-focusable, so D-pad focus can
        // land only on the three bound controls.
        if (pin.getParent() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) pin.getParent();
            vg.setClipChildren(false);
            vg.setClipToPadding(false);
            vg.setFocusable(false);
            vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child == pin || child == entrar || child == cancelar) continue;
                child.setFocusable(false);
                child.setFocusableInTouchMode(false);
            }
        }
    }

    public static void focusPin() {
        EditText pin = pinView;
        if (pin == null) return;
        take(pin);
        // Takes focus now and again after the queued work runs, in case the first request happens
        // before the view can hold focus.
        pin.post(new Runnable() {
            @Override public void run() { take(pin); }
        });
    }

    public static void installBack(final Dialog dialog, final Runnable onBack) {
        if (dialog == null) return;
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (event == null) return false;
                int action = event.getAction();
                // Both press and release are consumed, but only the first ACTION_DOWN moves, so
                // holding the key moves one step.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) move(keyCode);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    View view = selected;
                    // On a button the first press clicks it and the key is consumed; on the PIN,
                    // false lets the EditText handle the key.
                    if (view != null && (view == entrarView || view == cancelarView)) {
                        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) view.performClick();
                        return true;
                    }
                    if (action == KeyEvent.ACTION_DOWN && view == pinView) keyboardArmed = true;
                    return false;
                }
                // BACK acts only on release; its ACTION_DOWN and any other key pass through
                // unhandled.
                if (keyCode != KeyEvent.KEYCODE_BACK || action != KeyEvent.ACTION_UP) return false;
                if (keyboardArmed) {
                    keyboardArmed = false;
                    hideIme(pinView);
                    return true;
                }
                // onBack runs before dismiss, and its exceptions are swallowed so dismissal and
                // clear still happen.
                if (onBack != null) {
                    try { onBack.run(); } catch (Throwable ignored) {}
                }
                try { dialog.dismiss(); } catch (Throwable ignored) {}
                clear();
                return true;
            }
        });
    }

    /**
     * Down goes PIN to Entrar to Cancelar and stops there; up goes Cancelar to Entrar to PIN; an
     * unknown or null selection goes to Entrar on down and PIN on up.
     */
    private static void move(int keyCode) {
        View current = selected;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (current == cancelarView) take(cancelarView);
            else if (current == entrarView) take(cancelarView);
            else take(entrarView);
        } else {
            if (current == cancelarView) take(entrarView);
            else if (current == entrarView) take(pinView);
            else take(pinView);
        }
    }

    private static void take(View target) {
        if (target == null) return;
        // Selection and paint change before requestFocus, so the highlight moves even if focus
        // cannot be taken.
        selected = target;
        paint();
        target.setEnabled(true);
        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        if (!target.requestFocus()) {
            try { target.requestFocusFromTouch(); } catch (Throwable ignored) {}
        }
    }

    private static void paint() {
        mark(pinView, selected == pinView);
        mark(entrarView, selected == entrarView);
        mark(cancelarView, selected == cancelarView);
    }

    private static void mark(View view, boolean active) {
        if (view == null) return;
        // The selected state matches the state_selected entry of the backgrounds built in
        // focusBackground.
        view.setSelected(active);
        view.refreshDrawableState();
    }

    private static void prepare(View view) {
        view.setEnabled(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
    }

    private static void chain(View view, View up, View down) {
        view.setNextFocusUpId(up.getId());
        view.setNextFocusDownId(down.getId());
        view.setNextFocusLeftId(view.getId());
        view.setNextFocusRightId(view.getId());
    }

    /**
     * Focused and selected both show one rounded, stroked drawable; any other state shows a
     * mutated copy of the original background, or that same drawable when there was none. Stroke
     * is max(4, round(3.5 × density)) pixels: density 1 gives 4, density 2 gives 7.
     */
    private static StateListDrawable focusBackground(View view, Drawable base, boolean panel) {
        float density = 1f;
        try { density = view.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
        if (density <= 0f) density = 1f;
        Drawable source = base;
        if (source != null && source.getConstantState() != null) {
            try { source = source.getConstantState().newDrawable().mutate(); } catch (Throwable ignored) {}
        }
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(10f * density);
        int stroke = Math.max(4, Math.round(3.5f * density));
        if (panel) {
            focused.setColor(0xFF5B3FE8);
            focused.setStroke(stroke, 0xFF00E5FF);
        } else {
            focused.setColor(0xFF252C45);
            focused.setStroke(stroke, 0xFF00E5FF);
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_selected}, focused);
        states.addState(new int[0], source == null ? focused : source);
        return states;
    }

    private static void hideIme(View view) {
        if (view == null) return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Releases the view references and resets selection and the keyboard flag.
     */
    private static void clear() {
        pinView = null;
        entrarView = null;
        cancelarView = null;
        selected = null;
        keyboardArmed = false;
    }
}
