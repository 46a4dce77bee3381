/*
 * Feeds a receipts list with an optional calendar header on top, a loading spinner, an empty-state
 * placeholder and one row per receipt. The adapter is its own ReceiptViewListener, so each row's
 * delete and edit actions come back here. Receipt rows are tracked in receiptViewModels alongside
 * Epoxy's model list so they can be matched by receipt id or removed in bulk. Deleting a row also
 * removes its marker from the calendar and posts a ReceiptDeleted event on the default EventBus.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.airbnb.epoxy.EpoxyAdapter;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.renronix.events.ReceiptEvents;
import com.renronix.listeners.ReceiptViewListener;
import com.renronix.models.Receipt;
import com.renronix.screens.me.EditReceiptActivity;
import com.renronix.screens.me.ReceiptCalenderFragment;
import com.renronix.viewmodels.EmptyReceiptViewModel;
import com.renronix.viewmodels.ReceiptCalendarViewModel;
import com.renronix.viewmodels.ReceiptViewModel;
import com.renronix.viewmodels.SpinnerViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ReceiptAdapter extends EpoxyAdapter implements ReceiptViewListener {
    private Activity mActivity;
    private ReceiptViewListener mListener;
    private Context mContext;
    private EmptyReceiptViewModel emptyReceiptViewModel = new EmptyReceiptViewModel("No receipt available");
    private SpinnerViewModel spinnerView = new SpinnerViewModel();
    private ReceiptCalendarViewModel mReceiptCalendarViewModel;
    private ReceiptCalenderFragment mReceiptCalenderFragment;

    /**
     * Shared by every instance; parses a receipt's day string in year-month-day form when a row is
     * deleted.
     */
    private static SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Holds only receipt rows; the calendar, spinner and empty models sit in Epoxy's list but not
     * here.
     */
    private ArrayList<ReceiptViewModel> receiptViewModels = new ArrayList<>();

    /**
     * Reused across deletions to turn the parsed day into the millisecond timestamp of the
     * calendar event.
     */
    private Calendar calendar = Calendar.getInstance(Locale.getDefault());

    public ReceiptAdapter(Activity activity,
                          Context context,
                          ReceiptCalenderFragment receiptCalenderFragment) {
        mActivity = activity;
        mListener = this;
        mContext = context;
        mReceiptCalenderFragment = receiptCalenderFragment;
        // The calendar is added first so it stays above the spinner and every receipt row added
        // later.
        if (mReceiptCalenderFragment != null) {
            mReceiptCalendarViewModel =
                    new ReceiptCalendarViewModel(mActivity, this, mReceiptCalenderFragment);
            addModel(mReceiptCalendarViewModel);
        }

        addModel(spinnerView);
    }

    public void receiptPosted(Receipt receipt) {
        if (mReceiptCalendarViewModel != null) {
            mReceiptCalendarViewModel.addReceiptToCalendar(receipt);
        }
    }

    public void receiptDeleted(Event event) {
        if (mReceiptCalendarViewModel != null) {
            mReceiptCalendarViewModel.removeReceiptFromCalendar(event);
        }
    }

    /**
     * Rows are appended in call order below the calendar, and the first receipt replaces the
     * loading spinner.
     */
    public void addReceipt(Receipt receipt) {
        removeModel(spinnerView);
        ReceiptViewModel model = new ReceiptViewModel(mActivity, mContext, receipt, mListener);
        addModel(model);
        receiptViewModels.add(model);
    }

    public void addSpinner() {
        addModel(spinnerView);
    }

    public void removeSpinner() {
        removeModel(spinnerView);
    }

    public void showNoDataView() {
        removeModel(spinnerView);
        if (receiptViewModels.size() != 0) {
            for (ReceiptViewModel model : receiptViewModels) {
                removeModel(model);
            }
            receiptViewModels.clear();
        }
        addModel(emptyReceiptViewModel);
    }

    public void removeEmptyView() {
        removeModel(emptyReceiptViewModel);
    }

    /**
     * Unlike showNoDataView, this leaves the spinner alone and adds no placeholder, so the caller
     * decides what comes next.
     */
    public void clearAllReceiptModels() {
        removeModel(emptyReceiptViewModel);
        if (receiptViewModels.size() != 0) {
            for (ReceiptViewModel model : receiptViewModels) {
                removeModel(model);
            }
            receiptViewModels.clear();
        }
    }

    public void removeReceiptViewModel(ReceiptViewModel vm) {
        if (receiptViewModels.size() != 0) {
            for (ReceiptViewModel model : receiptViewModels) {
                // Matching by receipt id rather than by instance lets a caller pass any view model
                // for the same receipt.
                if (model.getReceipt().id == vm.getReceipt().id) {
                    removeModel(model);
                    receiptViewModels.remove(model);
                    if (receiptViewModels.isEmpty()) {
                        showNoDataView();
                    }
                    // the list was modified, so iteration cannot continue
                    break;
                }
            }
        }
    }

    @Override
    public void deleteReceiptViewModel(ReceiptViewModel vm) {
        // The day string must parse before the row goes away, because the event built below needs
        // the calendar's time together with the receipt id; that same event goes to the calendar
        // and to EventBus subscribers.
        String receiptDate = vm.getReceiptDate();
        Date receiptDateinDate = null;
        try {
            receiptDateinDate = simpleDateFormat.parse(receiptDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(receiptDateinDate);
        removeModel(vm);
        receiptViewModels.remove(vm);
        if (receiptViewModels.size() == 0) {
            showNoDataView();
        }
        Event event =
                new Event(Color.argb(255, 169, 68, 65), calendar.getTimeInMillis(),
                        vm.getReceipt().id);
        receiptDeleted(event);

        EventBus.getDefault().post(new ReceiptEvents.ReceiptDeleted(event, vm));
    }

    @Override
    public void editReceiptViewModel(ReceiptViewModel vm) {
        EditReceiptActivity.Companion.openActivity(mContext, vm);
    }

    /**
     * Every tracked row with the same receipt id gets the new data and is re-bound by Epoxy.
     */
    public void notifyReceiptViewModel(ReceiptViewModel vm, Receipt receipt) {
        for (ReceiptViewModel model : receiptViewModels) {
            if (model.getReceipt().id == vm.getReceipt().id) {
                model.updateReceipt(receipt);
                notifyModelChanged(model);
            }
        }
    }

    /**
     * Depends on the fragment passed to the constructor.
     */
    public void fetchReceiptViewModel(int id, String date) {
        mReceiptCalenderFragment.fetchReceiptViewModel(id, date);
    }

    /**
     * Depends on the calendar model, which exists only when a fragment was supplied.
     */
    public void fetchReceiptCurrentDate(String day) {
       mReceiptCalendarViewModel.fetchReceiptCurrentDate(day);
    }
}
