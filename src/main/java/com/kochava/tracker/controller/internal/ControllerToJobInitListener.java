package com.kochava.tracker.controller.internal;

import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;

/**
 * The ControllerToJob object listens to the Controller to determine when it
 * is ok to run for the first time or not.
 */
@AnyThread
public interface ControllerToJobInitListener
{
    /**
     * Scheduled to be called when the SDK has fully initialized.
     */
    @WorkerThread
    void onInitCompleted();
}
