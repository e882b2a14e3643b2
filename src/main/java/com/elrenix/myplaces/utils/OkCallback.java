package com.elrenix.myplaces.utils;

//callback for YES / NO dialog
public interface OkCallback {
    /**
     * Called only when the user picks Yes; No just closes.
     */
    void Invoke();
}
