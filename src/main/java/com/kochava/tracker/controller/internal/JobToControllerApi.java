package com.kochava.tracker.controller.internal;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface JobToControllerApi
{
    /**
     * A listener is added which will be informed when the SDK completes its initialization.
     * @param listener A controller-to-job listener.
     */
    void requestInitCompletion(@NonNull ControllerToJobInitListener listener);
}
