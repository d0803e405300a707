/*
 * Collects key-value pairs in a LinkedHashMap and renders them as a query string on demand; put
 * and add do the same thing.
 */
package com.ralmerex.chotel.util;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query-string parameters: toString() gives k=v&k2=v2, URL-encoded, in the order they were put.
 */
public class RequestParams {
    /**
     * Putting an existing key replaces its value but keeps the key's first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void add(String key, String value) {
        params.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values are encoded with Uri.encode, so a space becomes %20 and & becomes
            // %26. A null value gives an empty value, so q="a b" and n=null render as q=a%20b&n=.
            query.append(Uri.encode(entry.getKey())).append('=')
                    .append(Uri.encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return query.toString();
    }
}
