/*
 * Callback contract that reports I/O failures and JSON parsing failures to separate handlers.
 */
package com.cyritia.widget.country;

import java.io.IOException;

import org.json.JSONException;

public abstract class ExceptionCallback {
    public abstract void onIOException(IOException e);

    public abstract void onJSONException(JSONException e);
}
