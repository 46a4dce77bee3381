/*
 * Receives the receipt view model the user chose to delete or edit.
 */
package com.renronix.listeners;

import com.renronix.viewmodels.ReceiptViewModel;

public interface ReceiptViewListener {
    void deleteReceiptViewModel (ReceiptViewModel receiptViewModel);
    void editReceiptViewModel (ReceiptViewModel receiptViewModel);
}
