/*
 * Each receipt event stores its payload in public final fields set once by the constructor.
 */
package com.renronix.events;

import com.github.sundeepk.compactcalendarview.domain.Event;
import com.renronix.models.Receipt;
import com.renronix.viewmodels.ReceiptViewModel;

/**
 * Receipts events: posted, edited, deleted
 */
public class ReceiptEvents {

    /**
     * A post carries only the new Receipt, with no view model.
     */
    public static class ReceiptPosted
    {
        public final Receipt mReceipt;

        public ReceiptPosted(Receipt receipt)
        {
            mReceipt = receipt;
        }
    }

    /**
     * An edit carries both the updated Receipt and the view model that shows it.
     */
    public static class ReceiptEdited
    {
        public final Receipt mReceipt;
        public final ReceiptViewModel mReceiptViewModel;

        public ReceiptEdited(Receipt receipt, ReceiptViewModel receiptViewModel)
        {
            mReceipt = receipt;
            mReceiptViewModel = receiptViewModel;
        }
    }

    /**
     * A deletion carries a compactcalendarview Event plus the view model, instead of the Receipt
     * itself.
     */
    public static class ReceiptDeleted
    {
        public final Event mEvent;
        public final ReceiptViewModel mReceiptViewModel;

        public ReceiptDeleted(Event event, ReceiptViewModel receiptViewModel)
        {
            mEvent = event;
            mReceiptViewModel = receiptViewModel;
        }
    }

}
