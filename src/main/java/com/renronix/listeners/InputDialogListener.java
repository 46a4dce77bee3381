package com.renronix.listeners;

/**
 * This Interface Is Used For Granting Access
 * For Input Dialog Callbacks
 */
public interface InputDialogListener
{
    /**
     * Receives the text the user submitted in the input dialog.
     */
    void didSubmitDetailsText(String text);
}
