/*
 * Shows a date picker in an alert dialog and reports the picked day to a Listener. open stores the
 * start date and a reservation flag in the arguments. onCreateDialog reads them back and starts
 * the picker at the given date or today. In reservation mode it also limits the range of dates
 * that can be picked.
 */
package com.renronix.widgets.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.renronix.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateDialog extends DialogFragment {

    private static final String ARG_DATE = "date";
    private static final String ARG_IS_RESERVATION = "is_reservation";

    private Listener listener;
    private DatePicker mDatePicker;

    public static void openDialog(Activity activity, Date date, Listener listener) {
        open(activity, date, false, listener);
    }

    public static void openReservationDialog(Activity activity, Date date, Listener listener) {
        open(activity, date, true, listener);
    }

    /**
     * A null date is allowed; the picker then opens on the current date.
     */
    public static void open(Activity activity, Date date, boolean isReservation, Listener listener) {
        // set data
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        args.putBoolean(ARG_IS_RESERVATION, isReservation);


        DateDialog dialog = new DateDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        dialog.show(activity.getFragmentManager(), null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GregorianCalendar calendar = new GregorianCalendar();
        Date date = (Date) getArguments().getSerializable(ARG_DATE);
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, as DatePicker.init expects, so no conversion is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        @SuppressLint("InflateParams") View dateLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date, null);
        mDatePicker = dateLayout.findViewById(R.id.date_picker);

        mDatePicker.init(year, month, day, null);

        if (getArguments().getBoolean(ARG_IS_RESERVATION, false)) {
            // Reservation mode allows dates from the start date to three calendar months later.
            // Calendar.add clamps the day, so a start of 30 November gives a maximum of 28
            // February, or 29 in a leap year.
            mDatePicker.setMinDate(date.getTime());

            GregorianCalendar nextThreeMonthCalendar = new GregorianCalendar();
            nextThreeMonthCalendar.setTime(date);
            nextThreeMonthCalendar.add(Calendar.MONTH, 3);
            mDatePicker.setMaxDate(nextThreeMonthCalendar.getTimeInMillis());
        }

        return new AlertDialog.Builder(getActivity())
                .setView(dateLayout)
                .setTitle("Select Date")
                .setPositiveButton("Ok", (dialog, whichButton) -> {
                    int pickedYear = mDatePicker.getYear();
                    int pickedMonth = mDatePicker.getMonth();
                    int pickedDay = mDatePicker.getDayOfMonth();
                    // The result is midnight at the start of the picked day in the default time
                    // zone, so any time of day in the original date is dropped.
                    GregorianCalendar pickedDateTime = new GregorianCalendar(pickedYear, pickedMonth, pickedDay);

                    // The alert dialog closes on this button either way, so without a listener the
                    // choice is lost.
                    if (listener != null) {
                        mDatePicker.clearFocus();
                        listener.onSelectDate(pickedDateTime.getTime());
                    }
                })
                .create();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelectDate(Date date);
    }
}
