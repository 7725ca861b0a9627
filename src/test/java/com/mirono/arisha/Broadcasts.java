/*
 * Test helper that registers itself with the application's LocalBroadcastManager when built and
 * stores every matching intent in arrival order. Tests read the list, the actions, or the last
 * intent of one action. It is never unregistered, so it keeps recording until the test ends.
 */
package com.mirono.arisha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the local broadcasts of the given actions, in order.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only if the filter has them all; adding
        // DEFAULT lets intents tagged with it through, and intents without categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        // Each later match overwrites the earlier one, so the most recent wins; with no match the
        // result is null.
        Intent found = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
