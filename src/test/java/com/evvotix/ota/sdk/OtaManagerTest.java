/*
 * Tests OtaManager's listener handling and bind retry, resetting its singleton before each test
 * and recording every listener callback as a string in Recorder. Binds are answered through
 * OtaExample.bindStandIns, and idling the main looper is what delivers the connection, so each
 * assertion on events follows an idle.
 */
package com.evvotix.ota.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.evvotix.ota.example.OtaExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(OtaManager.class, "instance", null);
        OtaExample.bindStandIns(app);
    }

    @Test
    public void connectHandsTheProxyToEachRegisteredListener() {
        // Only the application can bind.
        OtaManager manager = OtaManager.getInstance(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                // Refusing binds on the wrapper itself means a connect event proves the bind went
                // through the application context.
                return false;
            }
        });
        Recorder unregistered = new Recorder();
        manager.registerListener(listener);
        // Registering the same listener twice and registering null are expected to leave a single
        // connect call on listener.
        manager.registerListener(listener);
        manager.registerListener(null);
        manager.registerListener(unregistered);
        manager.unregisterListener(unregistered);
        manager.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connect"), listener.events);

        // Connecting again while already bound is expected to call connect at once, with no looper
        // idle between.
        manager.connect();
        assertEquals(List.of("connect", "connect"), listener.events);
        assertEquals(List.of(), unregistered.events);
    }

    @Test
    public void lostServiceSendsDisconnect() {
        OtaManager manager = OtaManager.getInstance(app);
        manager.registerListener(listener);
        manager.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the manager's ServiceConnection directly, as Android does when the bound service's
        // process dies.
        manager.connection.onServiceDisconnected(null);
        assertEquals(List.of("connect", "disconnect"), listener.events);
    }

    @Test
    public void refusedBindIsTriedAgainAfterRebindTime() {
        OtaManager manager = OtaManager.getInstance(new ContextWrapper(app) {
            private boolean refused;

            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                // The flag flips on every call: the first bind returns false, the second goes
                // through to the application.
                refused = !refused;
                return !refused && super.bindService(service, conn, flags);
            }
        });
        manager.registerListener(listener);
        manager.connect();
        // Nothing arrives in the first 2999 ms; one more millisecond, 3000 in all, runs the
        // retried bind and delivers connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(List.of(), listener.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("connect"), listener.events);
    }

    private static class Recorder implements IOtaManagerListener {

        final List<String> events = new ArrayList<String>();

        @Override
        public void connect(OtaProxy proxy) {
            // Records null distinctly so a connect without a proxy would fail the list
            // comparisons.
            events.add(proxy == null ? "null" : "connect");
        }

        @Override
        public void disconnect() {
            events.add("disconnect");
        }
    }
}
