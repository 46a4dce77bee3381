/*
 * Shows a section header whose title becomes "This month" when it equals the current month's full
 * name and year.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;

public class BookHeaderTitleViewModel extends EpoxyModelWithHolder<BookHeaderTitleViewModel.BookHeaderTitleViewHolder> {
    private String mTitle;

    public BookHeaderTitleViewModel(String title) {
        mTitle = title;
    }

    @Override
    protected BookHeaderTitleViewHolder createNewHolder() {
        return new BookHeaderTitleViewHolder();
    }

    @Override
    public void bind(BookHeaderTitleViewHolder holder) {
        super.bind(holder);

        // Calendar.MONTH is zero-based, which is why it can be used directly as an array index in
        // getMonthForInt. The default-locale month name, a space and the year must equal the title
        // exactly, including case, for the label to switch.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String currentMonth = getMonthForInt(month) + " " + year;
        if (currentMonth.equals(mTitle)) {
            holder.mTitleText.setText("This month");
        } else {
            holder.mTitleText.setText(mTitle);
        }
    }

    /**
     * Maps 0 to 11 to the default locale's full month name, for example 0 to "January" in English.
     * getMonths holds 13 entries, and the range check stops at 11, so any other index yields the
     * placeholder "wrong".
     */
    private String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_header_title;
    }

    class BookHeaderTitleViewHolder extends EpoxyHolder {
        private TextView mTitleText;
        @Override
        protected void bindView(View itemView) {
            mTitleText = itemView.findViewById(R.id.text_title);
        }
    }
}
