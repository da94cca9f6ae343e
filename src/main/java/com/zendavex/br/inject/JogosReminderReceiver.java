/*
 * Forwards the kickoff alarm broadcast to JogosMatchReminder.onAlarm, logging anything it throws
 * so the receiver itself never fails.
 */
package com.zendavex.br.inject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * AlarmManager entry point for match kickoff reminders.
 */
public final class JogosReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JogosMatchReminder.onAlarm(context, intent);
        } catch (Throwable t) {
            Log.w("XPlayJogosRemind", "onReceive", t);
        }
    }
}
