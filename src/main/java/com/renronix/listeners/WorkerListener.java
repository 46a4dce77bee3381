/*
 * Receives WorkManager Data for a review submission.
 */
package com.renronix.listeners;

import androidx.work.Data;

public interface WorkerListener
{
    void onSubmitReview(Data data);
}
