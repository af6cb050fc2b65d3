package com.beldavel.LLActivity;

/**
 * A completion callback that Unity scripts hand in.
 */
public interface ILLLibSetCallback {
    void OnCallback();
}
