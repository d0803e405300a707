/*
 * A JUnit rule around each test: before points the app at the shared in-process ApiServer, and
 * after cancels pending requests and undoes route changes. Routes replaced through answer are
 * undone at the end of each test. signIn and clientToken seed the app's sign-in state by writing
 * UserPrefs directly.
 */
package com.ralmerex.chotel;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import com.ralmerex.chotel.util.UserPrefs;

import apiserver.ApiServer;
import apiserver.AuthApi;
import apiserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in in-process on a free port of 127.0.0.1 and points the app's Volley
 * queue at it through the chotel.server setting.
 */
public class ServerRule extends ExternalResource {
    /**
     * Static, so one server serves every test and test class in the run, and its Store keeps data
     * between tests.
     */
    private static ApiServer server;
    private final java.util.List<Runnable> restore = new java.util.ArrayList<>();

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
            // Port 0 asks the system for any free port.
            server = new ApiServer(new Store()).start(0);
        }
        System.setProperty("chotel.server", server.url(""));
    }

    /**
     * Cancels the replies still on their way, so that none is delivered to a screen of the next
     * test, and puts back the routes that the test replaced.
     */
    @Override
    protected void after() {
        // A filter that accepts every request cancels all of them on the app's queue.
        com.ralmerex.chotel.base.MyApplication.getApp().getRequestQueue().cancelAll(request -> true);
        restore.forEach(Runnable::run);
    }

    /** Has the stand-in answer the route with this one until the test ends; returns the route it stands for. */
    public ApiServer.Route answer(String method, String path, ApiServer.Route with) {
        ApiServer.Route old = server.route(method, path, with);
        // Added at the front so restores run newest first. If a route is answered twice, the
        // second change's old route is put back, then the first's, leaving the original route.
        restore.add(0, () -> server.route(method, path, old));
        return old;
    }

    /**
     * A new member with that mobile, signed in on the app's side as a sign-in leaves it (tokens
     * and member id stored, signed-in flag set). Each test takes its own mobile: the server lives
     * for the run.
     */
    public Store.Member signIn(String mobile, String password) {
        // The store receives AuthApi.md5 of the password rather than the password itself.
        Store.Member member = server.store.addMember(mobile, AuthApi.md5(password));
        // Index 0 is the access token and index 1 the refresh token.
        String[] tokens = server.store.issueTokens(mobile);
        UserPrefs.setAccessToken(tokens[0]);
        UserPrefs.setRefreshToken(tokens[1]);
        UserPrefs.setUserId(String.valueOf(member.id));
        UserPrefs.setLoggedIn(true);
        return member;
    }

    /** A client token, as the welcome screen leaves it for a signed-out user. */
    public void clientToken() {
        // Unlike signIn, this leaves the member id and the signed-in flag untouched.
        String[] tokens = server.store.issueTokens("");
        UserPrefs.setAccessToken(tokens[0]);
        UserPrefs.setRefreshToken(tokens[1]);
    }

    /** Runs the main looper while the network threads work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // After a ten-second limit, the test fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first pump, so a condition that already holds
        // returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pump runs what is due on the main looper, such as Volley deliveries, and the
            // short sleep lets the network threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
