/*
 * Builds one booking card in an Epoxy list: a reference number, a creation time converted from a
 * server UTC timestamp, a coloured type label, and a type-specific icon, name and schedule. bind
 * does all the formatting and relies on getDateWithServerTimeStamp to parse the creation time.
 * Tapping the card opens the order detail screen for the same booking.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Booking;
import com.renronix.screens.home.concierge.OrderDetailActivity;
import com.renronix.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BookingResultViewModel extends EpoxyModelWithHolder<BookingResultViewModel.BookingResultViewHolder> {
    /**
     * Server timestamps end in a literal Z, so the pattern quotes it and the parser's zone is set
     * to GMT separately.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Booking mBooking;
    private Activity mActivity;

    public BookingResultViewModel(Activity activity, Booking booking) {
        mActivity = activity;
        mBooking = booking;
    }

    @Override
    protected BookingResultViewHolder createNewHolder() {
        return new BookingResultViewHolder();
    }

    @Override
    public void bind(BookingResultViewHolder holder) {
        super.bind(holder);
        holder.referenceText.setText("#" + mBooking.getReferenceId());
        // The parsed instant is formatted again in the device's default zone and locale on a
        // 12-hour clock; on a device set to UTC, 14:30:00.000Z shows as 02:30 PM after the day,
        // month and year.
        Date formatedDate = getDateWithServerTimeStamp(mBooking.getCreated());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'at' hh:mm aa");
        holder.bookingDateText.setText(dateFormat.format(formatedDate));
        holder.bookingTypeText.setText(StringUtils.capitalize(mBooking.getType()));

        int colorReservation = Color.parseColor("#3F51B5");
        int colorExperience = Color.parseColor("#F47703");
        int colorConcierge = Color.parseColor("#009688");

        // Type strings must match exactly in lowercase; there is no default branch, so any other
        // type sets only the reference, creation time and label.
        switch (mBooking.getType()) {
            case "reservation":
                holder.bookingTypeText.setTextColor(colorReservation);
                // Reservations and experiences show the square icon and hide the round one;
                // concierge does the reverse, so exactly one icon is visible for these three
                // types.
                holder.roundBookingIcon.setVisibility(View.GONE);
                holder.bookingTypeIcon.setVisibility(View.VISIBLE);
                holder.bookingTypeIcon.setImageURI(mBooking.getShop().photoUrl);
                holder.bookingNameText.setText(mBooking.getShop().getName());
                holder.dateText.setText("Date: " + mBooking.getDate() + " ・ Time: " + mBooking.getTime());
                break;
            case "experiences":
                holder.bookingTypeText.setTextColor(colorExperience);
                holder.roundBookingIcon.setVisibility(View.GONE);
                holder.bookingTypeIcon.setVisibility(View.VISIBLE);
                holder.bookingTypeIcon.setImageURI(mBooking.getTour().getCoverPhotoUrl());
                holder.bookingNameText.setText(mBooking.getTour().getName());
                holder.dateText.setText("Date: " + mBooking.getDate() + " ・ Time: " + mBooking.getTime());
                break;
            case "concierge":
                holder.bookingTypeText.setTextColor(colorConcierge);
                holder.roundBookingIcon.setVisibility(View.VISIBLE);
                holder.bookingTypeIcon.setVisibility(View.GONE);
                holder.roundBookingIcon.setImageURI(mBooking.getConcierge().getCoverPhotoUrl());
                holder.bookingNameText.setText(mBooking.getConcierge().getName());
                // Concierge bookings show only a date, without the time shown for the other two
                // types.
                holder.dateText.setText("Date: " + mBooking.getDate());
                break;
        }

        // The listener captures this model's booking, so rebinding a recycled card to another
        // model replaces it.
        holder.backgroundCard.setOnClickListener(v -> OrderDetailActivity.Companion.openActivity(mActivity, mBooking));
    }

    /**
     * Parses with a new SimpleDateFormat on each call, in GMT; on a ParseException it prints the
     * trace and returns null.
     */
    private Date getDateWithServerTimeStamp(String timestamp) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return dateFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_bookings_result;
    }

    /**
     * Caches the card's views, looked up by ID when Epoxy inflates the layout.
     */
    public class BookingResultViewHolder extends EpoxyHolder {
        private TextView referenceText;
        private TextView bookingDateText;
        private TextView bookingTypeText;
        private SimpleDraweeView bookingTypeIcon;
        private TextView bookingNameText;
        private TextView dateText;
        private LinearLayout backgroundCard;
        private SimpleDraweeView roundBookingIcon;

        @Override
        protected void bindView(View itemView) {
            referenceText = itemView.findViewById(R.id.text_reference);
            bookingDateText = itemView.findViewById(R.id.text_booking_date);
            bookingTypeText = itemView.findViewById(R.id.text_type);
            bookingTypeIcon = itemView.findViewById(R.id.booking_icon);
            roundBookingIcon = itemView.findViewById(R.id.round_booking_icon);
            bookingNameText = itemView.findViewById(R.id.booking_name_text);
            dateText = itemView.findViewById(R.id.text_date);
            backgroundCard = itemView.findViewById(R.id.background_card);
        }
    }
}
