/*
 * Keeps the running Application in a static field set in onCreate, so getApp and getInstance both
 * return null before that. It also builds one Volley request queue the first time it is needed,
 * and both addToRequestQueue overloads go through it.
 */
package com.ralmerex.chotel.base;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the instance every utility reaches the context through, and the one
 * Volley queue every request goes through.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getApp() {
        return instance;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Made on first use. When the system property chotel.server is set (for example
     * http://127.0.0.1:8080), each request URL's scheme and host are replaced with it.
     */
    public RequestQueue getRequestQueue() {
        // The chotel.server property is read only once, when the queue is built, so changing it
        // later has no effect on this queue.
        if (requestQueue == null) {
            final String server = System.getProperty("chotel.server");
            HurlStack stack = TextUtils.isEmpty(server) ? new HurlStack() : new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return rewrite(originalUrl, server);
                }
            });
            requestQueue = Volley.newRequestQueue(this, stack);
        }
        return requestQueue;
    }

    static String rewrite(String url, String server) {
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = url.indexOf('/', start + 3);
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        return end < 0 ? base : base + url.substring(end);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request, Object tag) {
        // The tag is set before queueing, so the request can later be cancelled by that tag
        // through Volley.
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
