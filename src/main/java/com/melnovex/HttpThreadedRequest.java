/*
 * The constructor parses the URL, so a malformed one throws before any thread exists. run reads
 * the whole body into memory in 4096-byte chunks and decodes it as UTF-8. It then calls the
 * handler exactly once, on this thread, with either true and the body or false and an empty
 * string. The engine's two callback ints are passed through unchanged.
 */
package com.melnovex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches one URL for the engine on its own thread and hands the body, with the engine's callback
 * function and parameter, to the handler.
 */
public class HttpThreadedRequest extends Thread {
    private final URL mUrl;
    private final int mCallbackFunction;
    private final int mCallbackParameter;
    private final HttpHandlerRequest mHandler;

    public HttpThreadedRequest(String url, int callback_function, int callback_parameter,
            HttpHandlerRequest handler) throws MalformedURLException {
        // A bad URL fails here, so the caller gets the exception and never starts a thread.
        mUrl = new URL(url);
        mCallbackFunction = callback_function;
        mCallbackParameter = callback_parameter;
        mHandler = handler;
    }

    @Override
    public void run() {
        boolean success = false;
        String content = "";
        try {
            // An IOException from connecting or reading skips the rest, leaving success false.
            InputStream input = mUrl.openConnection().getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            input.close();
            // The text is decoded only after the whole body is in, so a multi-byte character split
            // across two reads is still decoded correctly.
            content = body.toString("UTF-8");
            success = true;
        } catch (IOException e) {
            Log.w("HttpThreadedRequest", mUrl + ": " + e);
        }
        // Runs on the request thread, not the UI thread, whether or not the fetch succeeded.
        mHandler.HttpHandleResponse(success, content, mCallbackFunction, mCallbackParameter);
    }
}
