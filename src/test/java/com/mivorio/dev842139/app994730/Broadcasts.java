/*
 * Records every local broadcast for the given actions so that tests can assert, in order, on what
 * a service reported. The constructor registers the receiver with the application's
 * LocalBroadcastManager, onReceive appends each intent, extras picks one extra out of each
 * matching broadcast, and waitFor polls for a condition. Broadcasts sent before construction are
 * never seen.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Test helper: collects the local broadcasts (category DEFAULT) of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Each category an intent carries must appear in the filter. Adding DEFAULT therefore lets
        // broadcasts carrying that category match, as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The string extra of each broadcast of the action, in order. */
    List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                // String.valueOf turns enum or numeric extras into text, for example a position of
                // 300 becomes "300", so tests can compare whole lists as strings.
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling delivers the work that background threads have posted to the main looper. The
            // short sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
