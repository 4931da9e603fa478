package com.melnovex;

import android.view.Window;

/**
 * Shows and hides the soft keyboard for the engine.
 */
public interface SoftKeyboardHandler {
    void onShowKeyboard(Window window);

    /**
     * EngineServicesTest expects the input method to report hidden after this and visible after
     * show.
     */
    void onHideKeyboard(Window window);
}
