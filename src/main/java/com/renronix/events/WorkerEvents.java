/*
 * Events for snackbar display and actions; only UpdateSnackbar carries data, its message text.
 */
package com.renronix.events;

public class WorkerEvents {

    public static class AddAction
    {
    }

    public static class DismissDuration
    {
    }

    public static class UpdateSnackbar
    {
        public final String message;
        public UpdateSnackbar (String message)
        {
            this.message = message;
        }
    }

    public static class ShowSnackbar
    {

    }

    public static class DismissSnackbar
    {

    }
}
