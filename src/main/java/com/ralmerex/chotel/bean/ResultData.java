/*
 * Keeps data as a raw JsonElement, so any JSON value fits, and getData turns it into text for a
 * later parse.
 */
package com.ralmerex.chotel.bean;

import com.google.gson.JsonElement;

/**
 * The reply envelope of the API: {success, message, data}.
 */
public class ResultData {
    private boolean success;
    private String message;
    private JsonElement data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The data as text: the string itself when it is a JSON string, the JSON text otherwise. */
    public String getData() {
        if (data == null || data.isJsonNull()) {
            // Missing data and a JSON null both give null.
            return null;
        }
        if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
            return data.getAsString();
        }
        return data.toString();
    }
}
