package org.galvivo.foundation.callbacks;

/**
 * Handed in by Unity scripts; AppHost calls it on the Unity game thread.
 */
public interface UnityInt32Callback {
    void onComplete(int result);
}
