/*
 * Base for Robolectric app tests. An ApiServer starts before each test and stops after it. app()
 * exposes the application instance the manifest created. idleUntil runs the simulated main looper
 * until an asynchronous answer has been delivered there.
 */
package com.valdanex.EHealthpay;

import android.os.Looper;

import com.valdanex.EHealthpay.main.presenter.MainApplication;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API server stand-in, with the app as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps a queued failure, such as one set by failNext, from reaching
        // the next test.
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainApplication app() {
        return MainApplication.instance;
    }

    /** Runs the main looper until the condition holds: server answers arrive on it. */
    protected void idleUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the wait includes real sleeps between looper
        // runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper idles before the first check, so a condition met by work already queued
            // returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only once the deadline has passed and the condition has just been checked
            // again.
            assertTrue("timed out waiting on the main looper", System.currentTimeMillis() < deadline);
            try {
                // The short sleep gives the server time to answer before the looper runs again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked so idleUntil needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
