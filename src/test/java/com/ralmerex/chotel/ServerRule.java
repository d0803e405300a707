package com.ralmerex.chotel;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in in-process on a free port of 127.0.0.1 and points the app's Volley
 * queue at it through the chotel.server setting.
 */
public class ServerRule extends ExternalResource {
    private static ApiServer server;

    public ApiServer server() {
        return server;
    }

    public android.content.Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    public Store store() {
        return server.store;
    }

    @Override
    protected void before() throws Throwable {
        if (server == null) {
            server = new ApiServer(new Store()).start(0);
        }
        System.setProperty("chotel.server", server.url(""));
    }

    /** Runs the main looper while the network threads work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
