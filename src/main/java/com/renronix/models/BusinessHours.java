/*
 * Parses a shop's weekly opening hours from JSON into an ordered list of Day entries and one
 * display text. The constructor walks a fixed key list, building each Day either from a nested
 * object, whose time ranges the Day constructor reformats to a 12-hour clock, or from a
 * placeholder string. It then joins every Day into text, one line per day. days is filled once in
 * the constructor, and getDays returns that same list.
 */
package com.renronix.models;

import android.text.TextUtils;

import com.renronix.utils.StringUtils;
import com.renronix.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHours {

    private String notes;
    /**
     * Ordered Monday to Sunday, then Public Holiday, following the key list below; empty when the
     * "days" object is missing.
     */
    private ArrayList<Day> days;
    /**
     * Lines of the form "Monday - 9:00 AM - 5:00 PM", each ending in a newline; stays null when
     * days is empty.
     */
    private String text;

    public BusinessHours(JSONObject jsonObject) {

        days = new ArrayList<>();

        notes = Utils.INSTANCE.optString(jsonObject, "notes");
        JSONObject daysObject = jsonObject.optJSONObject("days");
        if (daysObject != null) {
            String[] dayKeys = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun", "public_holiday"};

            for (String dayKey : dayKeys) {
                // A day's value is either the string "closed", a nested object with hours, or
                // something else; a missing day is neither of the first two, so it gets the "-"
                // placeholder.
                String closed = daysObject.optString(dayKey, "");
                if (!closed.equals("closed")) {
                    JSONObject dayObject = daysObject.optJSONObject(dayKey);
                    if (dayObject != null) {
                        String name = getDayName(dayKey);
                        if (name != null) {
                            days.add(new Day(name, dayObject));
                        }
                    } else {
                        String name = getDayName(dayKey);
                        days.add(new Day(name, "-"));
                    }
                } else {
                    String name = getDayName(dayKey);
                    days.add(new Day(name, "Closed"));
                }
            }
        }
        if (!days.isEmpty()) {
            for (Day day : days) {
                if (day != null) {
                    String openingHours = String.format("%s - %s\n", day.getName(), day.getOpeningHours());
                    // text starts null, so the first line is taken as is and later ones are
                    // appended; for two days it ends as "Monday - Closed\nSunday - 10:00 AM - 2:00
                    // PM\n".
                    text = text == null ? openingHours : text + openingHours;
                }
            }
        }
    }

    private String getDayName(String day) {
        switch (day){
            case "mon":
                return "Monday";
            case "tue":
                return "Tuesday";
            case "wed":
                return "Wednesday";
            case "thu":
                return "Thursday";
            case "fri":
                return "Friday";
            case "sat":
                return "Saturday";
            case "sun":
                return "Sunday";
            case "public_holiday":
                return "Public Holiday";
            default:
                return null;
        }
    }

    public String getNotes() {
        return notes;
    }

    public ArrayList<Day> getDays() {
        return days;
    }

    public String getText() {
        return text;
    }

    /**
     * One row of the schedule; openingHours may hold several ranges separated by newlines.
     */
    public class Day {

        private String name;
        private String notes;
        private String openingHours;

        public String getName() {
            return name;
        }

        public String getNotes() {
            return notes;
        }

        public String getOpeningHours() {
            return openingHours;
        }

        /**
         * Used for placeholder rows such as "Closed" or "-", with empty notes.
         */
        public Day(String dayName, String hoursText) {
            name = dayName;
            notes = "";
            openingHours = hoursText;
        }

        public Day(String dayName, JSONObject dayObject) {
            name = dayName;
            notes = Utils.INSTANCE.optString(dayObject, "notes");

            JSONArray openHours = dayObject.optJSONArray("open_hours");
            ArrayList<String> timeStamps = new ArrayList<>();
            // Each range needs both from and to to pass StringUtils.isValid; ranges that fail are
            // skipped rather than aborting the day.
            for (int i = 0; i < openHours.length(); ++i) {
                JSONObject openHoursObject = openHours.optJSONObject(i);
                if (openHoursObject != null) {
                    String from = openHoursObject.optString("from");
                    String to = openHoursObject.optString("to");
                    if (StringUtils.isValid(from) && StringUtils.isValid(to)) {
                        // Input is 24-hour "HH:mm" and output is 12-hour with AM/PM in the US
                        // locale, so from "09:30" and to "18:00" become "9:30 AM - 6:00 PM".
                        SimpleDateFormat inputIngFormat = new SimpleDateFormat("HH:mm", Locale.US);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a", Locale.US);
                        try {
                            Date date1 = inputIngFormat.parse(from);
                            Date date2 = inputIngFormat.parse(to);
                            String openFrom = outputFormat.format(date1);
                            String openTo = outputFormat.format(date2);
                            if (StringUtils.isValid(openFrom) && StringUtils.isValid(openTo)) {
                                timeStamps.add(String.format("%s - %s", openFrom, openTo));
                            }

                        } catch (ParseException e) {
                            // Fall back to hour-only values
                            inputIngFormat = new SimpleDateFormat("HH", Locale.US);
                            // A value like "9" lacks the minutes part and fails the first pattern;
                            // the hour-only pattern reads it as 9:00, giving "9:00 AM". A range
                            // that fails both patterns is dropped silently.
                            try {
                                Date date1 = inputIngFormat.parse(from);
                                Date date2 = inputIngFormat.parse(to);
                                String openFrom = outputFormat.format(date1);
                                String openTo = outputFormat.format(date2);
                                if (StringUtils.isValid(openFrom) && StringUtils.isValid(openTo)) {
                                    timeStamps.add(String.format("%s - %s", openFrom, openTo));
                                }

                            } catch (ParseException e1) {

                            }

                        }
                    }
                }
            }

            // With no usable range openingHours stays null; several ranges become one string with
            // one range per line.
            if (timeStamps.size() > 0) {
                openingHours = TextUtils.join("\n", timeStamps);
            }
        }
    }
}
