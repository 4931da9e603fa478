/*
 * Plain stand-in for the native game engine HdODelegate.v3 (engine and renderer, not rebuilt):
 * a Robolectric shadow of JNILib's native methods. It logs each call with its arguments and keeps
 * them in calls for the tests to read; LoadWorld and RenderWorld return 0 (loaded; go on).
 */
package com.melnovex;

import android.content.res.AssetManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(JNILib.class)
public class ShadowJNILib {
    /** Each call as "Name arg1 arg2 ...", oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static int call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        calls.add(line.toString());
        Log.i("Engine", line.toString());
        return 0;
    }

    @Implementation
    protected static int SetTilt(float fX, float fY, float fZ) {
        return call("SetTilt", fX, fY, fZ);
    }

    @Implementation
    protected static int LoadWorld(int width, int height, float diagonal_inch, boolean multitouch, boolean accelerometer,
            String apk_file_path, AssetManager assetmgr, boolean opengl_es_2) {
        return call("LoadWorld", width, height, diagonal_inch, multitouch, accelerometer, apk_file_path, opengl_es_2);
    }

    @Implementation
    protected static int SetCachePath(String fullpath) {
        return call("SetCachePath", fullpath);
    }

    @Implementation
    protected static int UnloadWorld() {
        return call("UnloadWorld");
    }

    @Implementation
    protected static int RenderWorld() {
        return call("RenderWorld");
    }

    @Implementation
    protected static int OnSurfaceChanged(int w, int h) {
        return call("OnSurfaceChanged", w, h);
    }

    @Implementation
    protected static int OnKeyboard(int unicode) {
        return call("OnKeyboard", unicode);
    }

    @Implementation
    protected static int IncomingOSMessage(int dwMsg, float param1, float param2, int param3, int param4) {
        return call("IncomingOSMessage", dwMsg, param1, param2, param3, param4);
    }

    @Implementation
    protected static int OnInternalEvent(long pID, long pParam) {
        return call("OnInternalEvent", pID, pParam);
    }

    @Implementation
    protected static int OnSaveDatas() {
        return call("OnSaveDatas");
    }

    @Implementation
    protected static void HttpHandleResponse(boolean result, String response, long callback_function,
            long callback_parameter) {
        call("HttpHandleResponse", result, response, callback_function, callback_parameter);
    }
}
